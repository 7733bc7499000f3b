/*
 * Robolectric tests of MainActivity start-up and shutdown, each launched through AppTest.start,
 * which waits for the first rendered frame. Files are prepared or inspected through a fresh
 * Storage on the test application. The tests then read back what the activity built: the
 * controller's child views, the emulator view's start-up data and the files on disk. The emulator
 * view keeps every input and reset as its serialized state. Because of that, the restart test can
 * check that the state and save RAM written on destroy come back on the next launch.
 */
package com.calsara.games

import com.calsara.games.jostick.JoyStickButtonView
import com.calsara.games.jostick.JoyStickDirectionKeyView
import com.calsara.games.jostick.JoystickView
import com.calsara.games.util.Constants
import com.calsara.games.util.MmkvUtil
import com.swordfish.libretrodroid.GLRetroView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = SCREEN)
class StartTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each read builds a new Storage on the application, apart from the activity's own, so paths
     * and contents are compared rather than instances.
     */
    private val storage get() = Storage(app)

    @Test
    fun launchShowsControllerAndHandsTheGameToTheEmulatorView() {
        val activity = start()
        assertTrue(activity.application is App)
        val retroView = activity.gamecontainer.getChildAt(0) as GLRetroView
        val keys = (0 until activity.game_controller_view.childCount).map { activity.game_controller_view.getChildAt(it) }
        // With no stored layout the default controller has one direction pad, one joystick and
        // thirteen buttons.
        assertEquals(1, keys.count { it is JoyStickDirectionKeyView })
        assertEquals(1, keys.count { it is JoystickView })
        assertEquals(13, keys.count { it is JoyStickButtonView })
        // The emulator gets the ROM by path, and the next line proves that file is a byte-for-byte
        // copy of the bundled asset.
        assertEquals(activity.storage.rom.absolutePath, retroView.data.gameFilePath)
        assertArrayEquals(app.assets.open("dist/game.iso").readBytes(), activity.storage.rom.readBytes())
        assertTrue(File(app.filesDir, "PPSSPP/PSP/SYSTEM/ppsspp.ini").isFile)
        // A first launch has no SRAM file, so nothing is handed over.
        assertEquals(null, retroView.data.saveRAMState)
    }

    @Test
    fun storedLayoutRomSramAndUnpackedFolderAreReused() {
        // A stored one-key layout; the single child expected below shows it replaces the default
        // thirteen-button one.
        File(storage.gameKeyInfoPath).apply { parentFile.mkdirs() }
            .writeText("""[{"keyType":0,"area":0,"keyInfo":{"code":96,"word":"A","size":50}}]""")
        // Existing ROM, SRAM and unpacked folder must be kept: the ROM stays "old rom" and no PSP
        // tree is extracted into the folder.
        storage.rom.apply { parentFile.mkdirs() }.writeText("old rom")
        storage.sram.apply { parentFile.mkdirs() }.writeText("sram")
        storage.ppssppPath.mkdirs()
        val activity = start()
        assertEquals(1, activity.game_controller_view.childCount)
        assertEquals("old rom", activity.storage.rom.readText())
        assertEquals("sram", activity.retroView.data.saveRAMState!!.toString(Charsets.UTF_8))
        assertFalse(File(storage.ppssppPath, "PSP").exists())
    }

    @Test
    fun emptySramIsNotHandedOver() {
        // An empty file gives null, not an empty array.
        storage.sram.apply { parentFile.mkdirs() }.writeText("")
        assertEquals(null, start().retroView.data.saveRAMState)
    }

    @Test
    fun progressIsKeptAcrossRestarts() {
        // Action 0 with key code 96 is kept by the view as the text "key:0:96;".
        start().retroView.sendKeyEvent(0, 96)
        MmkvUtil.encode(Constants.AUDIO_ENABLED, false)
        // Destroying writes both SRAM and state, and both come from the view's one record, so both
        // files hold "key:0:96;".
        controller.pause().stop().destroy()
        assertEquals("key:0:96;", storage.sram.readText())
        assertEquals("key:0:96;", storage.state.readText())
        // The extra "reset;" appears only in the state file, so seeing it in sent() proves the
        // state file was loaded, while saveRAMState shows only the SRAM file.
        storage.state.appendText("reset;")

        val restarted = start()
        assertEquals("key:0:96;", restarted.retroView.data.saveRAMState!!.toString(Charsets.UTF_8))
        // Polled so that work still queued after the first frame, such as restoring state and
        // applying the stored audio switch, can finish.
        assertTrue(idleUntil { sent() == "key:0:96;reset;" && !restarted.retroView.audioEnabled })
    }
}
