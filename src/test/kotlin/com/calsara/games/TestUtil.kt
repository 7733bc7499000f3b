/*
 * Shared helpers for the Robolectric tests. idleUntil pumps the main looper against a time limit,
 * and startMainActivity launches MainActivity as a new process would. AppTest ties one activity
 * controller to each test and adds finders and input helpers over its views. AppTest.start must
 * run before any member that reads activity, since controller is lateinit, and finish tears the
 * activity down after every test. The bitmap helpers draw a view and write it as a PNG, creating
 * missing folders.
 */
package com.calsara.games

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.blankj.utilcode.util.Utils
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Drain the main looper until [done] holds; real-time sleeps let Dispatchers.IO / Glide threads finish. */
fun idleUntil(timeoutMs: Long = 5_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Runs every task queued on the main looper, such as posted frames and coroutine
        // resumptions.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        // Gives background threads time to post their results; with the default 5000 ms this
        // allows roughly 250 rounds at most.
        Thread.sleep(20)
    }
    // One last pass after the deadline, so a condition met during the final sleep still counts; a
    // timeout returns false and never throws, leaving the assert to the caller.
    shadowOf(Looper.getMainLooper()).idle()
    return done()
}

/**
 * Starts the app as Android does: the App from the manifest is already created by Robolectric; on a
 * device utilcodex's own provider would call Utils.init, and each process would get a new Storage.
 */
fun startMainActivity(): ActivityController<MainActivity> {
    Utils.init(RuntimeEnvironment.getApplication())
    // Clears the static instance so the next access builds a new Storage; this must run before the
    // activity is built.
    Storage::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    // setup drives the activity through create, start and resume.
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/**
 * The view must already have a nonzero width and height, since Bitmap.createBitmap rejects zero
 * sizes.
 */
fun View.toBitmap(): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

fun Bitmap.savePng(path: String): File {
    val f = File(path).apply { parentFile.mkdirs() }
    // PNG is lossless, so the quality value 100 has no effect.
    f.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
    return f
}

/** One started MainActivity per test, finished afterwards so its coroutines stop. */
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    fun start(): MainActivity {
        controller = startMainActivity()
        // The result is ignored, so start still returns after five seconds without a frame.
        idleUntil { activity.frameRendered.value }
        return activity
    }

    @org.junit.After
    fun finish() {
        // Skips tests that never started an activity and those that already destroyed it
        // themselves.
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
    }

    /** The dialog shown last (the XPopup stand-in shows AlertDialogs). */
    fun dialog() = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog

    /** Presses the dialog's confirm button; its click reaches the listener through the main looper. */
    fun confirm() {
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What the emulator view stand-in was sent so far ("key:action:code;" / "motion:source:x:y;"). */
    fun sent() = activity.retroView.serializeState().toString(Charsets.UTF_8)

    /**
     * Finds the child whose tag holds a key with this code; first throws if no key has it.
     */
    fun keyView(code: Int): View = (0 until activity.game_controller_view.childCount)
        .map { activity.game_controller_view.getChildAt(it) }
        .first { (it.tag as? com.calsara.games.entity.GameKeyAdapterInfo)?.keyInfo?.code == code }

    fun touch(view: View, action: Int, x: Float = 1f, y: Float = 1f) {
        // Arguments are down time, event time, action, x, y and meta state; the default point (1,
        // 1) lies inside any view at least 2 pixels wide and high.
        val event = android.view.MotionEvent.obtain(0, 0, action, x, y, 0)
        view.dispatchTouchEvent(event)
        // Returns the event to the pool once dispatch is done with it.
        event.recycle()
    }
}
