/*
 * Passes key and motion input straight to the emulator view and moves its snapshot bytes between
 * the view and files. The exit-time call writes SRAM and a state to the activity's storage paths,
 * while the start-time call reads back only the state.
 */
package unnamed

import com.calsara.games.MainActivity
import com.swordfish.libretrodroid.GLRetroView
import java.io.File

/**
 * Forwards input to the emulator view and moves its state and SRAM between the view and files.
 */
class RetroViewUtils(private val activity: MainActivity) {

    fun sendKeyEvent(view: GLRetroView, action: Int, keyCode: Int) {
        view.sendKeyEvent(action, keyCode)
    }

    fun sendMotionEvent(view: GLRetroView, source: Int, x: Float, y: Float) {
        view.sendMotionEvent(source, x, y)
    }

    fun saveState(view: GLRetroView, path: String) {
        val file = File(path)
        file.parentFile?.mkdirs()
        file.writeBytes(view.serializeState())
    }

    // 读取存档文件中的 state；文件不存在时返回 false
    fun getState(view: GLRetroView, path: String): Boolean {
        val file = File(path)
        // Short-circuit: with no file, the view is never asked to unserialize. A false result
        // therefore means the file was missing or the view rejected the bytes.
        return file.exists() && view.unserializeState(file.readBytes())
    }

    // 退出前保存 SRAM 与当前 state，下次启动时分别读取
    fun preserveEmulatorState(view: GLRetroView) {
        activity.storage.sram.parentFile?.mkdirs()
        activity.storage.sram.writeBytes(view.serializeSRAM())
        saveState(view, activity.storage.state.path)
    }

    fun restoreEmulatorState(view: GLRetroView) {
        // The Boolean is dropped, so a missing state file just leaves the view as it is.
        getState(view, activity.storage.state.path)
    }
}
