/*
 * Lays out four single key views and maps them to F1 through F4. loadData hands each
 * GameKeyAdapterInfo to the view whose name matches its keyInfo word. It then wires that view's
 * combo switch to write enableCombo back into the same info object and to tell editCallback which
 * word changed.
 */
package com.calsara.games.jostick

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.kyleduo.switchbutton.SwitchButton
import com.calsara.games.entity.GameKeyAdapterInfo
import com.calsara2.dbzsbu.R

class GroupKeyView : ConstraintLayout {

    /**
     * Keys are the exact strings F1 to F4; any other word, including a lowercase one, matches no
     * view.
     */
    private var buttonMap: Map<String, GroupKeySingleView> = HashMap()
    lateinit var group_key_single_view_f1: GroupKeySingleView
    lateinit var group_key_single_view_f2: GroupKeySingleView
    lateinit var group_key_single_view_f3: GroupKeySingleView
    lateinit var group_key_single_view_f4: GroupKeySingleView
    var editCallback: EditCallback? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.layout_group_key_view, this, true)
        group_key_single_view_f1 = findViewById(R.id.group_key_single_view_f1)
        group_key_single_view_f2 = findViewById(R.id.group_key_single_view_f2)
        group_key_single_view_f3 = findViewById(R.id.group_key_single_view_f3)
        group_key_single_view_f4 = findViewById(R.id.group_key_single_view_f4)
        buttonMap = mapOf(
            "F1" to group_key_single_view_f1,
            "F2" to group_key_single_view_f2,
            "F3" to group_key_single_view_f3,
            "F4" to group_key_single_view_f4
        )
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun loadData(list: List<GameKeyAdapterInfo>) {
        list.forEach { comboItem ->
            val word = comboItem.keyInfo?.word
            // A null word or one outside F1 to F4 finds no view, and that entry is skipped. If two
            // entries share a word, the later one reloads that view and its listener replaces the
            // first.
            buttonMap[word]?.let {
                // The previous listener is dropped and the switch state restored before the listener
                // below is attached, so this load does not send a callback.
                it.findViewById<SwitchButton>(R.id.sb_key_combo).setOnCheckedChangeListener(null)
                it.loadData(comboItem)
                it.findViewById<SwitchButton>(R.id.sb_key_combo)
                    .setOnCheckedChangeListener { _, isChecked ->
                        comboItem.enableCombo = isChecked
                        editCallback?.onComboClick(word)
                    }
            }
        }
    }

    interface EditCallback {
        fun onComboClick(word: String?)
    }
}
