/*
 * Shows one key's settings: a labelled joystick button, a combo switch, and four round buttons A,
 * B, X and Y whose green or black background shows whether each combo item is enabled. loadData
 * copies the key's word, switch state and combo list into the views. A click on a round button
 * flips the matching item in that list and redraws only that button.
 */
package com.calsara.games.jostick

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import com.kyleduo.switchbutton.SwitchButton
import com.calsara.games.entity.ComboItemInfo
import com.calsara.games.entity.GameKeyAdapterInfo
import com.calsara2.dbzsbu.R

class GroupKeySingleView : ConstraintLayout {

    private lateinit var btn_group_key_a: Button
    private lateinit var btn_group_key_b: Button
    private lateinit var btn_group_key_x: Button
    private lateinit var btn_group_key_y: Button
    private lateinit var btn_group_key_f: JoyStickButtonView
    private lateinit var sb_key_combo: SwitchButton

    private var comboItemInfoList: List<ComboItemInfo> = ArrayList()
    /**
     * This map is built on first use, which must come after init assigns the buttons; init's
     * listener loop is that first use. Only these four words can be drawn or toggled.
     */
    private val buttonMap by lazy {
        mapOf(
            "A" to btn_group_key_a,
            "B" to btn_group_key_b,
            "X" to btn_group_key_x,
            "Y" to btn_group_key_y
        )
    }

    var gameKeyAdapterInfo: GameKeyAdapterInfo? = null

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
        LayoutInflater.from(context)
            .inflate(R.layout.layout_group_key_single_view, this, true).apply {
                btn_group_key_a = findViewById(R.id.btn_group_key_a)
                btn_group_key_b = findViewById(R.id.btn_group_key_b)
                btn_group_key_x = findViewById(R.id.btn_group_key_x)
                btn_group_key_y = findViewById(R.id.btn_group_key_y)
                btn_group_key_f = findViewById(R.id.btn_group_key_f)
                sb_key_combo = findViewById(R.id.sb_key_combo)
            }
        buttonMap.forEach { (key, button) ->
            button.setOnClickListener {
                setViewAndData(key)
            }
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun loadData(gameKeyAdapterInfo: GameKeyAdapterInfo) {
        this.gameKeyAdapterInfo = gameKeyAdapterInfo
        // A null key info or word leaves the label as it was.
        gameKeyAdapterInfo.keyInfo?.word?.let {
            btn_group_key_f.setText(it)
        }
        sb_key_combo.isChecked = gameKeyAdapterInfo.enableCombo
        // The list is kept by reference, so later toggles change the same ComboItemInfo objects
        // the caller holds. A null combo keeps the previous list and skips the redraw.
        gameKeyAdapterInfo.keyInfo?.combo?.let { combo ->
            comboItemInfoList = combo
            updateButtonBackgrounds()
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun updateButtonBackgrounds() {
        // Items whose word is not A, B, X or Y are ignored, and buttons with no item keep their
        // background. For example, [A on, B off] draws A green and B black, and leaves X and Y
        // untouched.
        comboItemInfoList.forEach { comboItem ->
            buttonMap[comboItem.word]?.background =
                context.getDrawable(if (comboItem.isEnable) R.mipmap.icon_circle_green else R.mipmap.icon_circle_black)
        }
    }

    // Toggles the combo state of the given key and refreshes its background.
    @SuppressLint("UseCompatLoadingForDrawables")
    fun setViewAndData(word: String) {
        // find returns the first match, so with duplicate words only that item flips. With no
        // match the click changes nothing, and the switch is never touched here.
        val comboItem = comboItemInfoList.find { it.word == word }
        if (comboItem != null) {
            comboItem.isEnable = !comboItem.isEnable
            buttonMap[word]?.background =
                context.getDrawable(if (comboItem.isEnable) R.mipmap.icon_circle_green else R.mipmap.icon_circle_black)
        }
    }
}
