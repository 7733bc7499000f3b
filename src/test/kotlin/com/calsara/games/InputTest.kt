/*
 * Feeds touches to the live controller views and to standalone joystick views, then checks what
 * reaches the emulator through sent(). Key events appear as key:action:code; and stick events as
 * motion:source:x:y;. Presses pass through activity.keyEventQueue, so tests either wait for the
 * expected text or drain the queue first. Vibration is read from Robolectric's shadow vibrator.
 */
package com.calsara.games

import android.content.Context
import android.graphics.PointF
import android.os.Looper
import android.os.Vibrator
import android.view.View.MeasureSpec
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.widget.TextView
import com.calsara.games.entity.GameKeyAdapterInfo
import com.calsara.games.jostick.JoyStickDirectionKeyView
import com.calsara.games.jostick.JoystickView
import com.calsara.games.jostick.StickView
import com.calsara.games.util.Constants
import com.calsara.games.util.MmkvUtil
import com.calsara2.dbzsbu.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = SCREEN)
class InputTest : AppTest() {

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun drained(): String {
        idleUntil { activity.keyEventQueue.isEmpty() }
        // An empty queue can still leave the last taken event on its way, so a short sleep lets it
        // reach sent() before reading.
        Thread.sleep(30)
        return sent()
    }

    private val vibrator get() = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)

    @Test
    fun buttonDownAndUpReachTheEmulatorWithVibration() {
        start()
        val a = keyView(96)
        // A press vibrates for 50 ms; action 0 is the press and 1 is the release.
        touch(a, ACTION_DOWN)
        assertEquals(50L, vibrator.milliseconds)
        touch(a, ACTION_UP)
        assertTrue(idleUntil { sent() == "key:0:96;key:1:96;" })
    }

    @Test
    fun cancelledTouchReleasesTheButtonAndFreesTheOthers() {
        start()
        val a = keyView(96)
        touch(a, ACTION_DOWN)
        // Cancel must count as a release: the key becomes unpressed, its release is sent, and the
        // next key can still press.
        touch(a, ACTION_CANCEL)
        assertFalse(a.isPressed)
        touch(keyView(97), ACTION_DOWN)
        assertTrue(sent(), idleUntil { sent() == "key:0:96;key:1:96;key:0:97;" })
    }

    @Test
    fun noVibrationWhenItIsSwitchedOff() {
        start()
        MmkvUtil.encode(Constants.VIBRATE_ENABLE, false)
        touch(keyView(96), ACTION_DOWN)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun continuousSendRepeatsWhileHeldAndStopsOnRelease() {
        start()
        val x = keyView(99)
        (x.tag as GameKeyAdapterInfo).keyInfo!!.isContinuousSend = true
        touch(x, ACTION_DOWN)
        idleFor(100)
        touch(x, ACTION_UP)
        idleFor(100)
        // Counting press markers over a 100 ms hold expects at least three repeats. After a
        // further 300 ms the count must not grow, showing that repeating stopped at release.
        val pairs = drained().split("key:0:99;").size - 1
        assertTrue("pairs: $pairs", pairs >= 3)
        idleFor(300)
        assertEquals(pairs, drained().split("key:0:99;").size - 1)
    }

    @Test
    fun comboKeyPressesItsEnabledCodesAndReleasesThemLater() {
        start()
        val f1 = keyView(995)
        touch(f1, ACTION_DOWN)
        // Combo key 995 presses its enabled codes 96 and 97 together, and releases them in the
        // same order when let go.
        assertTrue(idleUntil { sent() == "key:0:96;key:0:97;" })
        idleFor(20)
        touch(f1, ACTION_UP)
        assertEquals("key:0:96;key:0:97;key:1:96;key:1:97;", drained())
    }

    @Test
    fun directionPadSendsDpadCodesAndReleasesTheOldDirection() {
        start()
        val pad = activity.game_controller_view.getChildAt(0) as JoyStickDirectionKeyView
        // On this 300 px pad, (150,20) is top, so 19 is pressed. (290,20) is top-right, so 19 is
        // released and 270 pressed. (290,150) is right, so 270 is released and 22 pressed, and
        // lifting releases 22.
        touch(pad, ACTION_DOWN, 150f, 20f)
        touch(pad, ACTION_MOVE, 290f, 20f)
        touch(pad, ACTION_MOVE, 290f, 150f)
        touch(pad, ACTION_UP, 290f, 150f)
        assertTrue(sent(), idleUntil { sent() == "key:0:19;key:1:19;key:0:270;key:1:270;key:0:22;key:1:22;" })
    }

    @Test
    fun directionPadAreas() {
        start()
        val pad = activity.game_controller_view.getChildAt(0) as JoyStickDirectionKeyView
        val area = { x: Float, y: Float -> pad.getAreaState(PointF(x, y)) }
        // Areas are bit flags: up 2, right 4, down 8, left 16 and centre 0. A corner combines two
        // flags, e.g. top-left is 2+16 = 18 and bottom-right is 4+8 = 12.
        assertEquals(listOf(2, 8, 16, 4, 0), listOf(area(150f, 10f), area(150f, 290f), area(10f, 150f), area(290f, 150f), area(150f, 150f)))
        assertEquals(listOf(18, 6, 12, 24), listOf(area(10f, 10f), area(290f, 10f), area(290f, 290f), area(10f, 290f)))
        // With corners switched off, a corner point maps to no direction.
        pad.needCorner = false
        assertEquals(0, area(10f, 10f))
    }

    @Test
    fun analogStickSendsMotionEventsWithSourceOne() {
        start()
        val stick = (activity.game_controller_view.getChildAt(1) as JoystickView).findViewById<StickView>(R.id.stickview)
        val c = stick.width / 2f
        // Half the maximum wheel travel maps to 0.5 on that axis. Upward is negative y, and the
        // source is 1.
        val half = stick.mWheelCenterMaxMovement / 2f
        touch(stick, ACTION_DOWN, c + half, c)
        touch(stick, ACTION_MOVE, c, c - half)
        assertTrue(sent(), idleUntil { sent() == "motion:1:0.5:0.0;motion:1:0.0:-0.5;" })
    }

    @Test
    fun stickRejectsTouchesOutsideItsCircleAndReportsCentreWhenFocusIsLost() {
        start()
        val stick = (activity.game_controller_view.getChildAt(1) as JoystickView).findViewById<StickView>(R.id.stickview)
        // A press at the view's corner lies outside the stick's circle, so the wheel does not
        // move.
        touch(stick, ACTION_DOWN, 1f, 1f)
        assertEquals(0f, stick.getChildAt(0).translationX)
        val c = stick.width / 2f
        touch(stick, ACTION_DOWN, c + stick.mWheelCenterMaxMovement / 2f, c)
        // Losing focus reports the centre, 0.0 and 0.0, so no direction stays held.
        stick.onWindowFocusChanged(false)
        assertTrue(sent(), idleUntil { sent() == "motion:1:0.5:0.0;motion:1:0.0:0.0;" })
    }

    @Test
    fun stickWithBoundCodesSendsDirectionsInsteadOfMotion() {
        val joystick = JoystickView(RuntimeEnvironment.getApplication())
        // Codes are bound in the order up, left, down, right. A press at (210,150) on a 300 px
        // view is right of centre, so only 22 goes down and no motion is reported.
        joystick.bindEventCode("" to 19, "" to 21, "" to 20, "" to 22)
        val events = mutableListOf<String>()
        joystick.directionCallBack = { _, code, _, action, vibrate, _ -> if (!vibrate) events.add("$action:$code") }
        joystick.callBack = { _, _, _, x, _ -> if (x != null) events.add("motion") }
        val size = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY)
        joystick.measure(size, size)
        joystick.layout(0, 0, 300, 300)
        touch(joystick.findViewById<StickView>(R.id.stickview), ACTION_DOWN, 210f, 150f)
        assertEquals(listOf("0:22"), events)
    }

    @Test
    fun stickDirectionChangesPressAndReleaseOnlyTheChangedDirections() {
        val stick = JoystickView(RuntimeEnvironment.getApplication())
        stick.bindEventCode("" to 19, "" to 21, "" to 20, "" to 22)
        stick.enableCornerTouch(true)
        val events = mutableListOf<String>()
        stick.directionCallBack = { _, code, code2, action, _, _ -> events.add("$action:$code:$code2") }
        for (angle in listOf(0f, 45f, 90f, 180f)) stick.checkDirectionEvent(angle, false)
        stick.checkDirectionEvent(180f, true)
        // up; up-right adds right; right releases up; down releases right then presses down; centre releases down
        assertEquals(listOf("0:19:null", "0:22:null", "1:19:null", "1:22:null", "0:20:null", "1:20:null"), events)
    }

    @Test
    fun speedKeyCyclesOneTwoFourEightOne() {
        start()
        val speed = keyView(999)
        // Each tap moves frameSpeed one step, 1 to 2, 4, 8 and back to 1, and updates the label.
        // The extra idle lets the label catch up with the speed, and nothing is sent to the
        // emulator.
        val labels = (1..4).map {
            touch(speed, ACTION_DOWN)
            touch(speed, ACTION_UP)
            val before = activity.retroView.frameSpeed
            idleUntil { activity.retroView.frameSpeed != before && speed.findViewById<TextView>(R.id.tv_content).text.toString() != "" }
            idleUntil(200) { false }
            "${activity.retroView.frameSpeed}:${speed.findViewById<TextView>(R.id.tv_content).text}"
        }
        assertEquals(listOf("2:2倍", "4:4倍", "8:8倍", "1:加速"), labels)
        assertEquals("", sent())
    }

    @Test
    fun styleableIndicesMatchWhatTheViewsReadByIndex() {
        val s = com.calsara.games.R.styleable::class.java
        val index = { name: String -> s.getField(name).getInt(null) }
        // The views read these attributes by fixed index, so the generated styleable positions
        // must stay at these numbers. Adding or reordering attributes would make a view read the
        // wrong value.
        assertEquals(listOf(2, 3, 5, 6, 7, 8, 9), listOf("icon", "mode", "rotation", "key", "bold", "text_color", "text_size")
            .map { index("JoyStickButtonView_jsb_$it") })
        assertEquals(listOf(0, 1, 3, 4), listOf("background", "wheel_layout", "wheel_normal", "wheel_pressed")
            .map { index("StickView_stick_$it") })
    }
}
