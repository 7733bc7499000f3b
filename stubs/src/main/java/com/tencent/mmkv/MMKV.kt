// Stand-in for Tencent MMKV: the real package is served, but its native library cannot load on the
// JVM. A persistent key-value store on the SharedPreferences of the context given to initialize(),
// looked up on every call so that a new Application instance is followed.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

class MMKV private constructor(private val name: String) {

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private var appContext: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext ?: context
            // Only notes the context and returns a path, creating nothing there.
            return context.filesDir.path + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(mode: Int, cryptKey: String?): MMKV = MMKV("mmkv.default")
    }

    private fun prefs(): SharedPreferences =
        (appContext ?: throw IllegalStateException("You should Call MMKV.initialize() first."))
            .getSharedPreferences(name, Context.MODE_PRIVATE)

    private fun put(block: SharedPreferences.Editor.() -> Unit): Boolean = prefs().edit().apply(block).commit()

    fun encode(key: String, value: String?) = put { putString(key, value) }
    fun encode(key: String, value: Float) = put { putFloat(key, value) }
    fun encode(key: String, value: Boolean) = put { putBoolean(key, value) }
    fun encode(key: String, value: Int) = put { putInt(key, value) }
    fun encode(key: String, value: Long) = put { putLong(key, value) }
    fun encode(key: String, value: Double) = put { putLong(key, value.toRawBits()) }
    fun encode(key: String, value: ByteArray) = put { putString(key, Base64.encodeToString(value, Base64.NO_WRAP)) }

    fun decodeInt(key: String, defaultValue: Int): Int = prefs().getInt(key, defaultValue)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs().getBoolean(key, defaultValue)

    fun getString(key: String, defValue: String?): String? = prefs().getString(key, defValue)
}
