/*
 * Drives the save-game screens of MainActivity under Robolectric and checks both the lists stored
 * through MmkvUtil and the files they point to. The emulator here serializes its state as the text
 * of the input it has received. A test therefore sets a known state with unserializeState, opens
 * the menu to write the temp save, saves, and after a load compares sent() with that text. The
 * list helpers reread storage on every call, so assertions see what was written.
 */
package com.calsara.games

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.calsara.games.entity.ArchiveInfo
import com.calsara.games.util.Constants
import com.calsara.games.util.MmkvUtil
import com.calsara2.dbzsbu.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = SCREEN)
class ArchiveTest : AppTest() {

    private fun myList() = MmkvUtil.getList<ArchiveInfo>(Constants.MY_ARCHIVE_INFO_LIST)
    private fun autoList() = MmkvUtil.getList<ArchiveInfo>(Constants.AUTO_ARCHIVE_INFO_LIST)
    /**
     * Every entry owns two files, a screenshot and a state; tests check that both are created or
     * deleted together.
     */
    private fun ArchiveInfo.files() = listOf(File(archiveImgPath), File(statePath))

    /** Opens the menu with the emulator in a known state, so the temp save holds it. */
    private fun openMenuWithState(state: String) {
        activity.retroView.unserializeState(state.toByteArray())
        activity.btn_setting.performClick()
        // The setting button writes the temp save later, so this waits until the file holds
        // exactly the requested state rather than an older one.
        assertTrue(idleUntil { File(activity.storage.tempSaveStatePath).let { it.exists() && it.readText() == state } })
        Thread.sleep(2) // saves are named by the millisecond
    }

    private fun save(view: View, listSize: () -> Int, expected: Int) {
        view.performClick()
        // Saving completes after the click returns, so the test idles until the stored list
        // reaches the expected length.
        assertTrue(idleUntil { listSize() == expected })
    }

    private fun row(position: Int, id: Int): View {
        // Lets the RecyclerView lay out its rows after a change; without this, the holder at that
        // position may not exist yet and the !! would throw.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        return activity.rv_my_archive.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
    }

    @Test
    fun quickSaveKeepsOneQuickSaveFirstAndQuickLoadLoadsIt() {
        start()
        openMenuWithState("key:0:96;")
        save(activity.cl_quick_save, { myList().size }, 1)
        assertEquals("快速存档成功", ShadowToast.getTextOfLatestToast())
        val first = myList()[0]
        openMenuWithState("key:0:97;")
        activity.cl_quick_save.performClick()
        // A second quick save replaces the first in place. The list stays at one entry, the
        // createTime changes, and the old entry's files are gone.
        assertTrue(idleUntil { myList()[0].createTime != first.createTime })
        assertEquals(1, myList().size)
        assertEquals(Constants.SAVE_TYPE_QUICK, myList()[0].saveType)
        assertFalse(first.files().any { it.exists() })
        assertTrue(myList()[0].files().all { it.exists() })

        // Reset clears what sent() reports, so the check below proves the quick load restored the
        // 97 state and closed the menu.
        activity.retroView.reset()
        activity.cl_quick_read.performClick()
        assertEquals("key:0:97;", sent())
        assertEquals(View.GONE, activity.layout_setting.visibility)
    }

    @Test
    fun quickLoadWithoutQuickSaveOnTopSaysSo() {
        start()
        openMenuWithState("key:0:96;")
        activity.cl_game_archive.performClick()
        save(activity.cl_save_archive, { myList().size }, 1)
        // The only entry is a manual save and quick load looks only at the top entry. It therefore
        // reports that there is no quick save, and the state stays at 96.
        activity.cl_quick_read.performClick()
        assertEquals("暂无快速存档", ShadowToast.getTextOfLatestToast())
        assertEquals("key:0:96;", sent())
    }

    @Test
    fun archiveScreenTabsAndBack() {
        start()
        openMenuWithState("")
        activity.cl_game_archive.performClick()
        assertEquals(View.VISIBLE, activity.layout_save_archive.visibility)
        activity.btn_auto_archive.performClick()
        val visible = { v: View -> v.visibility == View.VISIBLE }
        // The auto tab shows the auto list and its tip and hides the manual list and its save
        // button. The selected tab's text turns white and the other turns grey.
        assertEquals(listOf(false, false, true, true), listOf(activity.rv_my_archive, activity.cl_save_archive,
            activity.rv_auto_archive, activity.cl_auto_save_tips).map(visible))
        assertEquals(activity.getColor(R.color.app_color_white), activity.btn_auto_archive.currentTextColor)
        assertEquals(activity.getColor(R.color.app_color_9b), activity.btn_my_archive.currentTextColor)
        activity.btn_my_archive.performClick()
        assertEquals(listOf(true, true, false, false), listOf(activity.rv_my_archive, activity.cl_save_archive,
            activity.rv_auto_archive, activity.cl_auto_save_tips).map(visible))
        activity.iv_back.performClick()
        assertEquals(View.GONE, activity.layout_save_archive.visibility)
    }

    @Test
    fun newManualSaveGoesBelowAQuickSaveAndSurvivesARestart() {
        start()
        openMenuWithState("key:0:96;")
        activity.cl_game_archive.performClick()
        save(activity.cl_save_archive, { myList().size }, 1)
        save(activity.cl_quick_save, { myList().size }, 2)
        activity.cl_game_archive.performClick()
        save(activity.cl_save_archive, { myList().size }, 3)
        // Saving manual, quick, manual puts the quick save first (type 2), followed by the manual
        // saves newest first. The second row is therefore the newer manual save, titled 存档2.
        assertEquals(listOf(2, 1, 1), myList().map { it.saveType })
        assertEquals("存档2", (row(1, R.id.tv_archive_info_title) as TextView).text)
        assertTrue(myList().all { info -> info.files().all { it.readBytes().isNotEmpty() } })

        // Destroying and starting again builds a new activity, which must reload all three entries
        // from storage.
        controller.pause().stop().destroy()
        start().cl_game_archive.performClick()
        assertEquals(3, activity.myArchiveInfoAdapter.items.size)
    }

    @Test
    fun rowOverwriteReadDeleteAndRename() {
        start()
        openMenuWithState("key:0:96;")
        activity.cl_game_archive.performClick()
        save(activity.cl_save_archive, { myList().size }, 1)
        save(activity.cl_save_archive, { myList().size }, 2)
        val old = myList()

        openMenuWithState("key:0:97;")
        activity.cl_game_archive.performClick()
        // Overwriting row 1 gives it new files holding the new state and deletes its old ones,
        // while row 0 keeps exactly the same entry.
        row(1, R.id.btn_save_archive).performClick()
        assertTrue(idleUntil { myList()[1].statePath != old[1].statePath })
        assertFalse(old[1].files().any { it.exists() })
        assertEquals("key:0:97;", File(myList()[1].statePath).readText())
        assertEquals(old[0], myList()[0])

        // Loading asks for confirmation first. The reset before confirming makes sent() show only
        // the state that the load put back.
        row(1, R.id.btn_read_archive).performClick()
        assertEquals("是否读取存档？", shadowOf(dialog()).message)
        activity.retroView.reset()
        confirm()
        assertTrue(idleUntil { sent() == "key:0:97;" })

        activity.cl_game_archive.performClick()
        // Confirming the rename dialog with an empty field only shows a toast and keeps the old
        // name.
        row(0, R.id.iv_edit_name).performClick()
        confirm()
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast())
        row(0, R.id.iv_edit_name).performClick()
        shadowOf(dialog()).view.let { it as EditText }.setText("Boss")
        confirm()
        assertEquals("Boss", myList()[0].name)
        assertTrue(idleUntil { (row(0, R.id.tv_archive_info_title) as TextView).text == "Boss" })

        val deleted = myList()[0]
        // Deleting row 0 leaves the overwritten entry as the only one and removes both files of
        // the deleted entry.
        row(0, R.id.btn_delete_archive).performClick()
        assertEquals("是否删除存档？", shadowOf(dialog()).message)
        confirm()
        assertEquals(1, myList().size)
        assertEquals("key:0:97;", File(myList()[0].statePath).readText())
        assertFalse(deleted.files().any { it.exists() })
    }

    @Test
    fun autoSavesPointAtTheScreenshotFilesNewestFirstAtMostFive() {
        start()
        // Each round sets the auto save type before the screenshot, which makes the screenshot
        // produce an auto save. The wait checks that the newest entry holds this round's state.
        for (n in 1..6) {
            activity.retroView.unserializeState("auto$n".toByteArray())
            activity.saveType = Constants.SAVE_TYPE_AUTO
            activity.retroView.takeScreenShot()
            assertTrue(idleUntil { autoList().firstOrNull()?.let { File(it.statePath).readText() } == "auto$n" })
            Thread.sleep(2)
            if (n == 1) {
                val info = autoList()[0]
                assertEquals(Constants.SAVE_TYPE_AUTO, info.saveType)
                // An auto save keeps its screenshot in the auto-save image folder, and that file
                // must be non-empty.
                assertEquals(activity.storage.autoSaveImgPath.path, File(info.archiveImgPath).parent)
                assertTrue(File(info.archiveImgPath).length() > 0)
            }
        }
        // Six auto saves leave five, newest first. auto1 is dropped from the list and its state
        // file is removed, so the folder also holds five.
        assertEquals(listOf("auto6", "auto5", "auto4", "auto3", "auto2"), autoList().map { File(it.statePath).readText() })
        assertEquals(5, activity.storage.autoSaveStatePath.list()!!.size)
        assertEquals(5, activity.autoArchiveInfoAdapter.items.size)
    }
}
