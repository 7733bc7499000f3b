/*
 * Top-level Kotlin extensions and helpers for list comparison, screen size, view visibility, dp
 * conversion, JSON output and reading assets. Screen size and dp come from the utilcode
 * ScreenUtils and SizeUtils classes, and JSON output from a new Gson on each call. The axis
 * helpers turn a coordinate ratio into pixels and back using a height, which defaults to the
 * screen height. The helpers share no state, so they can be called in any order.
 */
package com.calsara.games.util

import android.content.Context
import android.view.View
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Two null lists are equal at the first branch, and a single null makes the result false.
 */
fun <T> List<T>?.isEqual(list: List<T>?): Boolean {
    return when {
        // 1. 比较是否相等
        this == list -> {
            true
        }

        // 2. 比较是否为 null
        this == null || list == null -> {
            false
        }

        // 3. 比较大小是否相同
        this.size != list.size -> {
            false
        }

        // 4. 逐个比较元素
        else -> {
            this.indices.all { index ->
                this[index] == list[index]
            }
        }
    }
}

/**
 * 屏幕宽度
 */
fun sw(): Int {
    return ScreenUtils.getScreenWidth()
}

/**
 * 屏幕高度
 */
fun sh(): Int {
    return ScreenUtils.getScreenHeight()
}

/**
 * Returns its argument so it can sit inside an expression; GONE takes the view out of layout,
 * unlike inVisible's INVISIBLE, which keeps its space.
 */
fun View.visible(visible: Boolean): Boolean {
    visibility = if (visible) View.VISIBLE else View.GONE
    return visible
}

fun View.inVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/**
 * dp 2 px
 */
fun Float.dp(): Int {
    return SizeUtils.dp2px(this)
}

fun Int.dp(): Int {
    return this.toFloat().dp()
}

fun Any.toJson(): String {
    return Gson().toJson(this)
}

/**
 * 坐标比例 x 屏高 = 坐标像素
 */
fun Float.toAxisPx(height: Int): Float {
    return this * height
}

/**
 * 坐标像素 / 屏高 = 坐标比例
 */
fun Float.toAxisRatio(height: Int = sh()): Float {
    return this / height
}

/**
 * Reads the whole asset as UTF-8 text, or returns null after printing the stack trace if opening
 * or reading throws, such as for a missing file.
 */
fun Context.readStringFromAssets(fileName: String): String? {
    var inputStream: InputStream? = null
    var outputStream: ByteArrayOutputStream? = null

    return try {
        inputStream = assets.open(fileName)
        outputStream = ByteArrayOutputStream()

        val buffer = ByteArray(4096)
        var len: Int
        // read returns -1 at the end of the stream; len holds the count from each pass, so only
        // bytes actually read are written.
        while (inputStream.read(buffer).also { len = it } != -1) {
            outputStream.write(buffer, 0, len)
        }
        outputStream.flush()
        String(outputStream.toByteArray(), Charsets.UTF_8)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    } finally {
        // Each stream is closed in its own try so that a failure closing one still lets the other
        // close; close errors are ignored.
        try {
            inputStream?.close()
        } catch (e: Exception) {
        }
        try {
            outputStream?.close()
        } catch (e: Exception) {
        }
    }
}
