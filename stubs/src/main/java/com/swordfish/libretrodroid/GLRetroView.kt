// Stand-in for LibretroDroid's emulator view (native libretro core and OpenGL renderer, not served
// anywhere reachable here). It runs no core and renders nothing: it lets the app's code run, emits
// FrameRendered once resumed, and keeps as its "state" what it was sent (inputs, resets) so that
// saving, loading and restoring can be seen to work. The screenshot members are this stand-in's own,
// because the app calls them.
package com.swordfish.libretrodroid

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class GLRetroView(context: Context, val data: GLRetroViewData) : View(context), DefaultLifecycleObserver {

    sealed class GLRetroEvents {
        object FrameRendered : GLRetroEvents()
    }

    interface ScreenShotInterface {
        fun gameScreenShot(bitmap: Bitmap)
    }

    private val events = MutableSharedFlow<GLRetroEvents>(replay = 1, extraBufferCapacity = 8)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val state = StringBuilder(data.saveRAMState?.toString(Charsets.UTF_8) ?: "")
    private var screenShotListener: ScreenShotInterface? = null
    private var running = false

    var frameSpeed = 1
    var audioEnabled = true
    var resizeMode = 0
        private set

    init {
        setBackgroundColor(Color.BLACK)
    }

    fun getGLRetroEvents(): Flow<GLRetroEvents> = events

    fun setTakeScreenListener(listener: ScreenShotInterface) {
        screenShotListener = listener
    }

    /** Hands a picture of this view to the listener on the main thread, as a frame would arrive. */
    fun takeScreenShot() {
        mainHandler.post {
            val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            draw(Canvas(bitmap))
            screenShotListener?.gameScreenShot(bitmap)
        }
    }

    fun setResizeMode(mode: Int) {
        resizeMode = mode
        requestLayout()
    }

    @Synchronized
    fun sendKeyEvent(action: Int, keyCode: Int) {
        // Only appends text to the state here; in LibretroDroid the event goes to the running
        // core.
        state.append("key:").append(action).append(':').append(keyCode).append(';')
    }

    @Synchronized
    fun sendMotionEvent(source: Int, xAxis: Float, yAxis: Float) {
        state.append("motion:").append(source).append(':').append(xAxis).append(':').append(yAxis).append(';')
    }

    @Synchronized
    fun reset() {
        state.append("reset;")
    }

    @Synchronized
    fun serializeState(): ByteArray = state.toString().toByteArray(Charsets.UTF_8)

    @Synchronized
    fun unserializeState(bytes: ByteArray): Boolean {
        state.setLength(0)
        state.append(bytes.toString(Charsets.UTF_8))
        return true
    }

    /**
     * Returns the same bytes as serializeState here, unlike LibretroDroid, where save RAM and save
     * states are separate.
     */
    fun serializeSRAM(): ByteArray = serializeState()

    fun onResume() {
        running = true
        mainHandler.post { if (running) events.tryEmit(GLRetroEvents.FrameRendered) }
    }

    fun onPause() {
        running = false
    }

    override fun onResume(owner: LifecycleOwner) = onResume()

    override fun onPause(owner: LifecycleOwner) = onPause()
}
