/*
 * Holds fixed lookup tables for laying out on-screen game keys. These are seven-step size ladders
 * for text, buttons, switches, joysticks and direction pads, gamepad key codes paired with short
 * labels, and label lists for icons, mouse buttons, directions, joystick directions and key types.
 * Every ladder is built once, when the object initializes, by getArrayByStep. Only BUTTON_SIZE,
 * JOYSTICK_SIZE and DIRECTION_SIZE are visible outside the object.
 */
package com.calsara.games.entity

import android.util.SparseArray
import android.view.KeyEvent

object GameKeyAdapterConfig {
    /**
     * Each ladder has the default seven entries, so (8, 2) gives 8, 10, 12, 14, 16, 18, 20 and
     * (140, 20) runs from 140 to 260.
     */
    private val TEXT_SIZE = getArrayByStep(8, 2)
    val BUTTON_SIZE = getArrayByStep(30, 10)
    private val SWITCH_SIZE = getArrayByStep(14, 5)
    val JOYSTICK_SIZE = getArrayByStep(100, 20)
    private val BOTH_WAY_SIZE = getArrayByStep(140,20)
    private val JOYSTICK_CIRCLE_SIZE = getArrayByStep(30, 12)
    val DIRECTION_SIZE = getArrayByStep(90, 20)

    // Android gamepad key codes mapped to their display names
    private val KEY_CODE = SparseArray<String>().apply {
        // SparseArray keeps its keys sorted by key code, so append falls back to an ordered insert
        // whenever a code is lower than one already stored; lookups by code work either way.
        append(KeyEvent.KEYCODE_BUTTON_X, "X")
        append(KeyEvent.KEYCODE_BUTTON_A, "A")
        append(KeyEvent.KEYCODE_BUTTON_B, "B")
        append(KeyEvent.KEYCODE_BUTTON_Y, "Y")
        append(KeyEvent.KEYCODE_BUTTON_L1, "LB")
        append(KeyEvent.KEYCODE_BUTTON_R1, "RB")
        append(KeyEvent.KEYCODE_BUTTON_L2, "LT")
        append(KeyEvent.KEYCODE_BUTTON_R2, "RT")
        append(KeyEvent.KEYCODE_BUTTON_SELECT, "SELECT")
        append(KeyEvent.KEYCODE_BUTTON_START, "START")
        append(KeyEvent.KEYCODE_BUTTON_THUMBL, "LS")
        append(KeyEvent.KEYCODE_BUTTON_THUMBR, "RS")
        append(KeyEvent.KEYCODE_DPAD_LEFT, "LEFT")
        append(KeyEvent.KEYCODE_DPAD_UP, "UP")
        append(KeyEvent.KEYCODE_DPAD_RIGHT, "RIGHT")
        append(KeyEvent.KEYCODE_DPAD_DOWN, "DOWN")
    }
    // All key names
    private val KEY_CODE_NAME = arrayListOf("X", "A", "B", "Y", "LB", "RB",
            "LT", "RT", "SELECT", "START", "LS", "RS", "LEFT", "UP", "RIGHT", "DOWN")

    private val KEY_ICON = arrayListOf("圆形", "长方形", "椭圆", "正方形")
    private val MOUSE_ICON = arrayListOf("左键", "右键")

    // Up, left, down, right
    private val DIRECTION_NAME = arrayListOf("上", "左", "下", "右")

    // Joystick orientation
    private val JOYSTICK_DIRECTION_CODE = SparseArray<String>().apply {
        // Codes 0 to 8 arrive in ascending order, so each append goes straight onto the end.
        append(0, "摇杆复位")
        append(1, "摇杆上")
        append(2, "摇杆下")
        append(3, "摇杆左")
        append(4, "摇杆右")
        append(5, "摇杆上左")
        append(6, "摇杆上右")
        append(7, "摇杆下左")
        append(8, "摇杆下右")

    }
    private val JOYSTICK_DIRECTION_NAME = arrayListOf("摇杆复位", "摇杆上", "摇杆左", "摇杆下",
             "摇杆右", "摇杆上左", "摇杆上右", "摇杆下左", "摇杆下右")

    private val KEY_TYPE_NAME = arrayListOf("手柄按钮", "摇杆", "手柄四键", "键盘按钮",
        "键盘四键", "滑鼠鼠标", "触控鼠标", "隐藏开关", "双向按钮",
        "鼠标滚轮", "切换按键", "左右键", "手柄连招", "键盘连招")

    private val ADAPTIVE_TYPE_NAME = arrayListOf<String>()



    /**
     * 得到一个等差序列数组
     */
    private fun getArrayByStep(startValue: Int, step: Int, size: Int = 7): ArrayList<Int> {
        // Builds startValue + step * i for each i from 0 to size - 1, so a size of zero or less
        // yields an empty list.
        val array = ArrayList<Int>()
        for (i in 0 until size) {
            array.add(startValue + step * i)
        }
        return array
    }

}
