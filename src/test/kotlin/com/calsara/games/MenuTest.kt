/*
 * Checks the pause menu of MainActivity. Opening it pauses the game and writes a temp save, every
 * way of closing an overlay resumes, and the vibration, sound, screen-size and reload items change
 * the stored setting or the emulator view. overlays lists the five overlay layouts so a test can
 * check that none is still visible.
 */
package com.calsara.games

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.calsara.games.util.Constants
import com.calsara.games.util.MmkvUtil
import com.calsara2.dbzsbu.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = SCREEN)
class MenuTest : AppTest() {

    private fun openMenu() {
        activity.btn_setting.performClick()
        assertTrue(idleUntil { activity.layout_setting.visibility == View.VISIBLE })
    }

    private fun overlays() = listOf(activity.layout_setting, activity.layout_screen_setting, activity.layout_joy_stick_setting,
        activity.layout_joy_stick_edit, activity.layout_save_archive).map { it.visibility == View.VISIBLE }


    @Test
    fun settingButtonPausesAndWritesTheTempSave() {
        // The key sent before opening becomes the emulator state. The temp state file must
        // therefore read exactly key:0:96;, and the temp image must be non-empty.
        start().retroView.sendKeyEvent(0, 96)
        openMenu()
        assertTrue(activity.isPaused)
        // Opening the menu resets saveType to the new-save type and hides the game controls.
        assertEquals(Constants.SAVE_TYPE_NEW, activity.saveType)
        assertEquals(View.GONE, activity.layout_game_control.visibility)
        assertTrue(idleUntil { File(activity.storage.tempSaveImgPath).length() > 0 })
        assertTrue(idleUntil { File(activity.storage.tempSaveStatePath).let { it.exists() && it.readText() == "key:0:96;" } })
    }

    @Test
    fun everyCloseWayResumesTheGame() {
        start()
        // Each way opens a sub-overlay where needed and returns the view to click. Both the
        // overlay's close icon and its background must close it.
        val ways = listOf<() -> View>({ activity.gamecontainer }, { activity.cl_game_paused },
            { activity.cl_screen_setting.performClick(); activity.iv_screen_close },
            { activity.cl_screen_setting.performClick(); activity.layout_screen_setting },
            { activity.layout_joy_stick_setting.visibility = View.VISIBLE; activity.iv_rocker_close },
            { activity.layout_joy_stick_setting.visibility = View.VISIBLE; activity.layout_joy_stick_setting })
        for (way in ways) {
            openMenu()
            way().performClick()
            assertEquals(listOf(false, false, false, false, false), overlays())
            assertEquals(View.VISIBLE, activity.layout_game_control.visibility)
            assertFalse(activity.isPaused)
        }
    }

    @Test
    fun vibrationToggleFlipsFromUnsetAndBack() {
        start()
        assertEquals("震动开启", activity.tv_vibrate_setting.text)
        activity.cl_vibrate_setting.performClick()
        // With no stored value the toggle reads as on, so the first click stores false. Each
        // decode passes the opposite of the expected value as its default, so a missing key would
        // fail.
        assertFalse(MmkvUtil.decodeBoolean(Constants.VIBRATE_ENABLE, true))
        assertEquals("震动关闭", activity.tv_vibrate_setting.text)
        activity.cl_vibrate_setting.performClick()
        assertTrue(MmkvUtil.decodeBoolean(Constants.VIBRATE_ENABLE, false))
        assertEquals("震动开启", activity.tv_vibrate_setting.text)
    }

    @Test
    fun soundToggleReachesTheEmulatorView() {
        start()
        // Sound is applied directly to retroView.audioEnabled, and the label follows.
        activity.cl_volume_setting.performClick()
        assertFalse(activity.retroView.audioEnabled)
        assertEquals("声音关闭", activity.tv_volume_setting.text)
        activity.cl_volume_setting.performClick()
        assertTrue(activity.retroView.audioEnabled)
        assertEquals("声音开启", activity.tv_volume_setting.text)
    }

    @Test
    fun screenModesSetTheResizeModeAndHighlightTheChoice() {
        start()
        openMenu()
        activity.cl_screen_setting.performClick()
        assertEquals(View.VISIBLE, activity.layout_screen_setting.visibility)
        val texts = listOf(activity.tv_screen_full, activity.tv_screen_original, activity.tv_screen_small)
        val white = activity.getColor(R.color.app_color_white)
        for ((index, button) in listOf(activity.cl_screen_full, activity.cl_screen_original, activity.cl_screen_small).withIndex()) {
            button.performClick()
            // Full, original and small give resize modes 3, 0 and 4, and only the chosen label
            // turns white.
            assertEquals(listOf(3, 0, 4)[index], activity.retroView.resizeMode)
            assertEquals(texts.map { it === texts[index] }, texts.map { (it as TextView).currentTextColor == white })
        }
    }

    @Test
    fun reloadAsksThenResetsOnlyWhenConfirmed() {
        start()
        openMenu()
        activity.cl_game_reload.performClick()
        assertEquals("是否重新加载游戏？", shadowOf(dialog()).message)
        // Cancelling sends nothing and keeps the menu open; confirming sends a reset, closes the
        // menu and resumes the game.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil(200) { false }
        assertEquals("", sent())
        assertEquals(View.VISIBLE, activity.layout_setting.visibility)
        activity.cl_game_reload.performClick()
        confirm()
        assertTrue(idleUntil { sent() == "reset;" })
        assertEquals(View.GONE, activity.layout_setting.visibility)
        assertFalse(activity.isPaused)
    }

    /**
     * A local overload so that shadowOf accepts the AlertDialog returned by dialog() and exposes
     * its message.
     */
    private fun shadowOf(dialog: AlertDialog) = org.robolectric.Shadows.shadowOf(dialog)
}
