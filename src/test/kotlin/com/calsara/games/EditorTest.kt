/*
 * Opens the key-layout editor of MainActivity and checks how edits change each key's
 * GameKeyAdapterInfo tag, the saved layout file and the live controller. Every editor child
 * carries its info as the view tag, so keys are found by keyInfo code or by view class, and a
 * touch that moves nowhere selects a key. Edits stay in the tags until the save button writes them
 * to storage.gameKeyInfoPath; back discards them and restore-default replaces them.
 */
package com.calsara.games

import android.os.Looper
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.widget.Button
import com.calsara.games.entity.GameKeyAdapterInfo
import com.calsara.games.jostick.GroupKeySingleView
import com.calsara.games.jostick.GroupKeyView
import com.calsara.games.jostick.JoyStickChooseView
import com.calsara.games.jostick.JoyStickDirectionKeyView
import com.calsara.games.jostick.JoystickView
import com.calsara.games.util.dp
import com.calsara.games.util.sh
import com.calsara.games.util.sw
import com.calsara2.dbzsbu.R
import com.kyleduo.switchbutton.SwitchButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = SCREEN)
class EditorTest : AppTest() {

    private val editor get() = activity.editable_game_controller_view
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    private fun button(id: Int) = editor.findViewById<View>(id)
    private fun View.info() = tag as GameKeyAdapterInfo
    /**
     * Picks the first child whose tag is a GameKeyAdapterInfo with this code. first throws if no
     * key matches, so a missing key fails the test at once.
     */
    private fun editorKey(code: Int): View = (0 until editor.childCount).map { editor.getChildAt(it) }
        .first { (it.tag as? GameKeyAdapterInfo)?.keyInfo?.code == code }
    private fun editorKey(type: Class<out View>): View = (0 until editor.childCount).map { editor.getChildAt(it) }.first { type.isInstance(it) }

    /**
     * The menu is opened first because the keyboard setting entry lives in it. The settle lets the
     * editor lay out its keys before they are touched.
     */
    private fun openEditor() {
        start()
        activity.btn_setting.performClick()
        idleUntil { activity.layout_setting.visibility == View.VISIBLE }
        activity.cl_keyboard_setting.performClick()
        settle()
    }

    private fun drag(v: View, dx: Float, dy: Float) {
        val x = v.x + 5
        val y = v.y + 5
        // The touch starts 5 px inside the view's position and ends moved by dx,dy, so a zero move
        // only selects the key.
        touch(v, ACTION_DOWN, x, y)
        touch(v, ACTION_MOVE, x + dx, y + dy)
        touch(v, ACTION_UP, x + dx, y + dy)
    }

    private fun select(v: View) = drag(v, 0f, 0f)

    @Test
    fun editSaveAndTheLiveControllerShowsIt() {
        openEditor()
        assertEquals(View.VISIBLE, activity.layout_joy_stick_edit.visibility)
        val file = File(activity.storage.gameKeyInfoPath)
        assertTrue(idleUntil { file.exists() })
        select(editorKey(96))
        button(R.id.btn_key_alpha_minus).performClick()
        button(R.id.btn_edit_key_save).performClick()
        settle()
        // One step down from the default alpha stores 0.8 in the saved JSON and on the live key.
        // Saving also closes the editor and resumes the game.
        assertTrue(file.readText().contains("\"alpha\":0.8"))
        assertEquals(0.8f, keyView(96).alpha)
        assertEquals(View.GONE, activity.layout_joy_stick_edit.visibility)
        assertFalse(activity.isPaused)
    }

    @Test
    fun draggedKeyMovesSnapsStaysOnScreenAndStoresItsArea() {
        openEditor()
        val l = editorKey(102)
        val startX = l.x
        drag(l, 700f, 40f)
        // Moving 700 px right places the key in area 2. Its xAxis is the gap from the right edge
        // divided by screen height, and its yAxis is its top divided by screen height.
        assertEquals(startX + 700f, l.x)
        assertEquals(2, l.info().area)
        assertEquals((sw() - l.x - l.measuredWidth) / sh(), l.info().xAxis, 0.0001f)
        assertEquals(l.y / sh(), l.info().yAxis, 0.0001f)

        val y = editorKey(100)
        val b = editorKey(97)
        // Dropping b 4 dp to the right of y's x snaps it exactly onto y's x.
        drag(b, y.x + 4.dp() - b.x, 0f)
        assertEquals(y.x, b.x)

        // A huge drag up and left is clamped to the top-left corner, which lies in area 0.
        drag(b, -5000f, -5000f)
        assertEquals(0f, b.x)
        assertEquals(0f, b.y)
        assertEquals(0, b.info().area)
    }

    @Test
    fun alphaStaysBetweenPointThreeAndOne() {
        openEditor()
        val a = editorKey(96)
        select(a)
        // From 1.0 the steps go 0.8, 0.6, 0.4 and then stop at 0.3, where minus is disabled and
        // further clicks change nothing. Four adds climb back to 1.0 and disable add.
        repeat(4) { button(R.id.btn_key_alpha_minus).performClick() }
        assertEquals(0.3f, a.info().alpha)
        assertFalse(button(R.id.btn_key_alpha_minus).isEnabled)
        button(R.id.btn_key_alpha_minus).performClick()
        assertEquals(0.3f, a.info().alpha)
        repeat(4) { button(R.id.btn_key_alpha_add).performClick() }
        assertEquals(1.0f, a.info().alpha)
        assertFalse(button(R.id.btn_key_alpha_add).isEnabled)
    }

    @Test
    fun sizeLimitsDependOnTheKindAndNoSelectionMeansAllKeys() {
        openEditor()
        val select = editorKey(109)
        select(select)
        // Key 109 stops at 20 going down and at 40 going up. The joystick reaches 110 after a
        // single step from its own size, so limits and steps depend on the kind of key.
        repeat(2) { button(R.id.btn_key_size_minus).performClick() }
        assertEquals(20, select.info().keyInfo!!.size)
        repeat(3) { button(R.id.btn_key_size_add).performClick() }
        assertEquals(40, select.info().keyInfo!!.size)
        val stick = editorKey(JoystickView::class.java)
        select(stick)
        button(R.id.btn_key_size_minus).performClick()
        assertEquals(110, stick.info().keyInfo!!.size)

        // A touch on an empty spot clears the selection. A size change then applies to every key
        // at once, each within its own limits.
        touch(editor, ACTION_DOWN, 5f, 5f)
        button(R.id.btn_key_size_add).performClick()
        assertEquals(listOf(120, 60, 50), listOf(stick, editorKey(96), editorKey(102)).map { it.info().keyInfo!!.size })
    }

    @Test
    fun hideAndContinuousSwitchesChangeOnlyKeysThatAllowThem() {
        openEditor()
        val hide = button(R.id.sb_key_hide) as SwitchButton
        val continuous = editor.findViewById<View>(R.id.sb_key_combo) as SwitchButton
        val l = editorKey(102)
        select(l)
        // Key 102 may be hidden but not set to continuous send, and key 96 is the reverse. The
        // switches follow the selected key, and a hidden key shows its hide overlay in the editor.
        assertTrue(hide.isEnabled)
        assertFalse(continuous.isEnabled)
        hide.isChecked = true
        assertEquals(true, l.info().keyInfo!!.isHide)
        assertEquals(View.VISIBLE, l.findViewById<View>(R.id.cl_key_hide_bg).visibility)
        val a = editorKey(96)
        select(a)
        assertFalse(hide.isEnabled)
        continuous.isChecked = true
        assertEquals(true, a.info().keyInfo!!.isContinuousSend)
    }

    @Test
    fun restoreDefaultsReloadsTheBundledLayout() {
        openEditor()
        val l = editorKey(102)
        val x = l.info().xAxis
        drag(l, 300f, 0f)
        select(editorKey(96))
        button(R.id.btn_key_alpha_minus).performClick()
        // Restoring defaults undoes both the drag and the alpha change; a null alpha means the
        // bundled layout sets none.
        button(R.id.btn_edit_key_default).performClick()
        settle()
        assertEquals(x, editorKey(102).info().xAxis)
        assertNull(editorKey(96).info().alpha)
    }

    @Test
    fun comboEditorTogglesButtonsAndShowsEnabledComboKeys() {
        openEditor()
        button(R.id.btn_edit_group_key).performClick()
        val group = editorKey(GroupKeyView::class.java)
        assertEquals(View.VISIBLE, group.visibility)
        val f3 = group.findViewById<GroupKeySingleView>(R.id.group_key_single_view_f3)
        // Combo key 997 stays hidden while its combo is off. Each button in the F3 row toggles one
        // entry of the combo list, here the second and the third.
        val f3Key = editorKey(997)
        assertEquals(View.GONE, f3Key.visibility)
        f3.findViewById<Button>(R.id.btn_group_key_b).performClick()
        f3.findViewById<Button>(R.id.btn_group_key_a).performClick()
        assertEquals(listOf(false, true, true, false), f3Key.info().keyInfo!!.combo!!.map { it.isEnable })
        // Turning the row's switch on enables the combo and shows the key.
        f3.findViewById<SwitchButton>(R.id.sb_key_combo).isChecked = true
        assertTrue(f3Key.info().enableCombo)
        assertEquals(View.VISIBLE, f3Key.visibility)
    }

    @Test
    fun reloadingTheComboEditorLeavesTheOldItemsAndSendsNoCallback() {
        val group = GroupKeyView(org.robolectric.RuntimeEnvironment.getApplication())
        val calls = mutableListOf<String?>()
        group.editCallback = object : GroupKeyView.EditCallback { override fun onComboClick(word: String?) { calls.add(word) } }
        val combo = { on: Boolean -> com.google.gson.Gson().fromJson("""[{"enableCombo":$on,"keyInfo":{"word":"F1"}}]""", Array<GameKeyAdapterInfo>::class.java).toList() }
        val old = combo(true)
        // Loading new data must not write to the old items or call the callback. The first list
        // therefore still has its combo on, and no call is recorded.
        group.loadData(old)
        group.loadData(combo(false))
        assertTrue(old[0].enableCombo)
        assertEquals(listOf<String?>(), calls)
    }

    @Test
    fun backAsksOnlyWhenSomethingChanged() {
        openEditor()
        assertTrue(idleUntil { File(activity.storage.gameKeyInfoPath).exists() })
        // With nothing changed, back closes without a dialog. After a change it asks first, and
        // confirming closes the editor without writing the change to the file.
        button(R.id.btn_edit_key_back).performClick()
        assertEquals(View.GONE, activity.layout_joy_stick_edit.visibility)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        activity.btn_setting.performClick()
        activity.cl_keyboard_setting.performClick()
        settle()
        select(editorKey(96))
        button(R.id.btn_key_alpha_minus).performClick()
        button(R.id.btn_edit_key_back).performClick()
        assertEquals("确认不保存当前键位方案？", shadowOf(dialog()).message)
        confirm()
        assertEquals(View.GONE, activity.layout_joy_stick_edit.visibility)
        assertFalse(File(activity.storage.gameKeyInfoPath).readText().contains("\"alpha\""))
    }

    @Test
    fun joyStickChooserSwitchesCrossAndClassic() {
        openEditor()
        // The joystick button is invisible while the chooser is shown. The cross choice enables
        // only the direction pad and the classic choice only the analog stick, so exactly one of
        // them is visible.
        assertEquals(View.INVISIBLE, button(R.id.btn_edit_key_joy_stick).visibility)
        val chooser = editorKey(JoyStickChooseView::class.java)
        val pad = editorKey(JoyStickDirectionKeyView::class.java)
        val stick = editorKey(JoystickView::class.java)
        chooser.findViewById<View>(R.id.cl_cross_rocker).performClick()
        assertEquals(listOf(true, false), listOf(pad.info().enableDirectionStick, stick.info().enableJoyStick))
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(pad.visibility, stick.visibility))
        chooser.findViewById<View>(R.id.cl_classic_rocker).performClick()
        assertEquals(listOf(false, true), listOf(pad.info().enableDirectionStick, stick.info().enableJoyStick))
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(pad.visibility, stick.visibility))
    }
}
