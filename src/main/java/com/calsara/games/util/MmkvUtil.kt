/*
 * Wraps one shared multi-process MMKV instance for key-value storage. Simple values go straight to
 * MMKV by their runtime type. Lists are turned into a Gson JSON string by saveList and parsed back
 * by getList. Reads take a default that is returned when the key is absent.
 */
package com.calsara.games.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV

object MmkvUtil {

    /**
     * Multi-process mode lets other processes of the app share this store; no crypt key is passed.
     */
    val mmkv: MMKV = MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, null)

    fun encode(key: String, value: Any) {
        // Values of any other type, lists included, fall through with no branch and are silently
        // not stored.
        when (value) {
            is String -> mmkv.encode(key, value)
            is Float -> mmkv.encode(key, value)
            is Boolean -> mmkv.encode(key, value)
            is Int -> mmkv.encode(key, value)
            is Long -> mmkv.encode(key, value)
            is Double -> mmkv.encode(key, value)
            is ByteArray -> mmkv.encode(key, value)
        }
    }

    fun decodeInt(key: String, defaultValue: Int): Int {
        return mmkv.decodeInt(key, defaultValue)
    }

    fun decodeBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return mmkv.decodeBool(key, defaultValue)
    }

    // 泛型方法，用于将 ArrayList<T> 存入 MMKV
    fun <T> saveList(key: String?, list: ArrayList<T>?) {
        // Null input throws instead of being stored as nothing.
        if (key == null || list == null) throw IllegalArgumentException("Key and list cannot be null")
        // 使用 Gson 将 ArrayList 转换为 JSON 字符串
        val gson = Gson()
        val json = gson.toJson(list)

        // 存储 JSON 字符串
        mmkv.encode(key, json)
    }

    // 读取 saveList 存入的列表；缺少该键或 JSON 无效时返回空列表
    inline fun <reified T> getList(key: String): ArrayList<T> {
        val json = mmkv.getString(key, null) ?: return ArrayList()
        return try {
            // The elvis operator covers Gson returning null, as for stored JSON null.
            Gson().fromJson<ArrayList<T>>(json, TypeToken.getParameterized(ArrayList::class.java, T::class.java).type) ?: ArrayList()
        } catch (e: Exception) {
            e.printStackTrace()
            ArrayList()
        }
    }

}
