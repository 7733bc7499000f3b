/*
 * A ConstraintLayout that fills itself with the joystick-mode setting layout when it is
 * constructed, so it needs no further setup before use.
 */
package com.calsara.games.jostick

import android.content.Context
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.calsara2.dbzsbu.R

/**
 * 摇杆模式选择（十字摇杆 / 经典摇杆），与主界面的 layout_joy_stick_setting 使用同一布局
 */
class JoyStickChooseView(context: Context) : ConstraintLayout(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_joy_stick_setting, this, true)
    }
}
