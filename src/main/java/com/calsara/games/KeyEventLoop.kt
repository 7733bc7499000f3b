/*
 * Consumes keyEventQueue forever, polling every 5 ms, and routes each event to a speed toggle, a
 * button press or an analog motion sent through retroViewUtils.
 */
package com.calsara.games

import android.util.Log
import kotlinx.coroutines.delay

//循环处理按键事件队列
suspend fun MainActivity.keyEventLoop() {
    while (true) {
    // poll returns null on an empty queue, so an idle pass just waits and retries.
    val keyEvent = keyEventQueue.poll()
    if (keyEvent != null) {
        //999为加速键，按下时切换倍速
        if (keyEvent.keyCode == 999 && keyEvent.motionEvent == 0) {
            // Cycles the speed 1, 2, 4, 8 and then back: at 8 the < 8 test fails and the speed
            // resets to 1.
            if (retroView.frameSpeed < 8) {
                retroView.frameSpeed = retroView.frameSpeed * 2
            } else {
                retroView.frameSpeed = 1
            }
            runOnUiThread {
                game_controller_view.setSpeedView(if (retroView.frameSpeed != 1) retroView.frameSpeed.toString() + "倍" else "加速")
            }
        } else if (keyEvent.keyCode > 0) {
            Log.d(
                "keyCode",
                "onKeyEventCallback  keyEvent.motionEvent " + keyEvent.motionEvent + " keyCode: " + keyEvent.keyCode
            )
            retroViewUtils.sendKeyEvent(retroView, keyEvent.motionEvent, keyEvent.keyCode)
        } else {
            // Events with keyCode 0 or below carry axis values instead; sendMotionEvent gets 1 for
            // iso games and 0 otherwise.
            if (gameType == "iso") {
                retroViewUtils.sendMotionEvent(
                    retroView,
                    1,
                    keyEvent.xAxis,
                    keyEvent.yAxis
                )
            } else {
                retroViewUtils.sendMotionEvent(
                    retroView,
                    0,
                    keyEvent.xAxis,
                    keyEvent.yAxis
                )
            }
        }
    }
        // Without this pause the loop would spin on an empty queue.
        delay(5)
    }
}
