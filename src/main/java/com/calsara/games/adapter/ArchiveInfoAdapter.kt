/*
 * Binds ArchiveInfo records to RecyclerView rows through BaseQuickAdapter. Each row shows the
 * formatted creation time, a Glide-loaded thumbnail from archiveImgPath, and a title chosen by
 * saveType. The edit, save and delete controls are hidden at the start of every bind and shown
 * again only for manual saves. Because of this, a recycled row never keeps controls from its
 * earlier binding.
 */
package com.calsara.games.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.TimeUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter4.BaseQuickAdapter
import com.calsara.games.databinding.RvItemArchiveInfoBinding
import com.calsara.games.entity.ArchiveInfo
import com.calsara.games.util.Constants
import com.calsara.games.util.visible

class ArchiveInfoAdapter : BaseQuickAdapter<ArchiveInfo, ArchiveInfoAdapter.ViewHolder>() {

    class ViewHolder(
        parent: ViewGroup,
        val binding: RvItemArchiveInfoBinding = RvItemArchiveInfoBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
    ) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
        item: ArchiveInfo?
    ) {
        // A null item or null createTime sets null text. Otherwise the millis are formatted as
        // year-month-day and 24-hour time.
        holder.binding.tvArchiveInfoDate.text = item?.createTime?.let {
            TimeUtils.millis2String(it,"yyyy-MM-dd HH:mm:ss")
        }

        Glide.with(holder.itemView.context).load(item?.archiveImgPath).into(holder.binding.ivArchiveInfo)

        holder.binding.ivEditName.visible(false)
        holder.binding.btnSaveArchive.visible(false)
        holder.binding.btnDeleteArchive.visible(false)

        // Any other save type or a null item leaves the title from the recycled row.
        when (item?.saveType) {
            Constants.SAVE_TYPE_AUTO -> {
                // The number comes from the adapter position, not from the record, so it shifts
                // when rows above are added or removed.
                holder.binding.tvArchiveInfoTitle.text = "自动存档" + (position + 1)
            }

            Constants.SAVE_TYPE_NEW -> {
                //用户手动存档
                if (item.name.isEmpty()) {
                    // An empty name falls back to a positional title. For example, position 2
                    // gives "存档3".
                    holder.binding.tvArchiveInfoTitle.text = "存档" + (position + 1)
                } else {
                    holder.binding.tvArchiveInfoTitle.text = item.name
                }
                holder.binding.ivEditName.visible(true)
                holder.binding.btnSaveArchive.visible(true)
                holder.binding.btnDeleteArchive.visible(true)
            }

            Constants.SAVE_TYPE_QUICK -> {
                holder.binding.tvArchiveInfoTitle.text = "快速存档"
            }
        }
    }
}
