/*
 * Starts MainActivity through the shared test helpers and lets it run for a set time. It then
 * prints each visible view with its resource name and bounds, and saves a screenshot of the whole
 * window before tearing the activity down.
 */
package com.calsara.games

import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: "starts" the app under Robolectric (excluded from the default run).
 *   mvn -q test -Pstart [-Dlaunch.seconds=N]
 * Runs App, then MainActivity, for launch.seconds (default 2), prints the view tree, writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = SCREEN)
class AppLauncher {
    @Test
    fun start() {
        val controller = startMainActivity()
        val activity = controller.get()
        val seconds = System.getProperty("launch.seconds", "2").toLong()
        // The condition never holds, so this idles for the full seconds*1000 ms, e.g. 2000 ms by
        // default.
        idleUntil(seconds * 1000) { false }
        fun dump(v: View, d: Int) {
            // A view whose id has no entry name would throw here, so runCatching turns that into
            // no name.
            val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
            println("  ".repeat(d) + v.javaClass.simpleName + (id?.let { " #$it" } ?: "") +
                " [${v.x.toInt()},${v.y.toInt()} ${v.width}x${v.height}]" + if (v.visibility != View.VISIBLE) " (hidden)" else "")
            // Children of hidden groups are not listed; only the group itself is printed, marked
            // hidden.
            if (v is ViewGroup && v.visibility == View.VISIBLE) for (i in 0 until v.childCount) dump(v.getChildAt(i), d + 1)
        }
        println("== ${activity.javaClass.name} on ${activity.packageName} (app ${activity.application.javaClass.name})")
        dump(activity.window.decorView, 0)
        println("== screenshot: " + activity.window.decorView.toBitmap().savePng("target/start.png").absolutePath)
        controller.pause().stop().destroy()
    }
}

/**
 * A landscape 640x360 dp screen at xhdpi, used as the Robolectric qualifiers by every test class
 * here.
 */
const val SCREEN = "w640dp-h360dp-land-xhdpi"
