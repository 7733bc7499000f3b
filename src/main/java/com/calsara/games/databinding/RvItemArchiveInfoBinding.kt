/*
 * Hand-written view binding for one archive row. The private constructor takes only an already
 * inflated root, and each field looks up its view from that root once, so reading a field never
 * searches the tree again.
 */
package com.calsara.games.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.calsara2.dbzsbu.R

/**
 * rv_item_archive_info.xml 的视图绑定（无生成器，按视图绑定的形式手写）
 */
class RvItemArchiveInfoBinding private constructor(val root: View) {
    val tvArchiveInfoTitle: TextView = root.findViewById(R.id.tv_archive_info_title)
    val tvArchiveInfoDate: TextView = root.findViewById(R.id.tv_archive_info_date)
    val ivArchiveInfo: ImageView = root.findViewById(R.id.iv_archive_info)
    val ivEditName: ImageView = root.findViewById(R.id.iv_edit_name)
    val btnSaveArchive: Button = root.findViewById(R.id.btn_save_archive)
    val btnDeleteArchive: Button = root.findViewById(R.id.btn_delete_archive)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): RvItemArchiveInfoBinding {
            val root = inflater.inflate(R.layout.rv_item_archive_info, parent, false)
            // Inflate always passes false above, so the layout params come from the parent without
            // attaching the view. The root is added here only when the caller asks for it and the
            // parent is non-null.
            if (attachToParent) parent?.addView(root)
            return RvItemArchiveInfoBinding(root)
        }
    }
}
