/*
 * Builds the app's file locations from a Context without creating any directories. Save data
 * (sram, states, auto-save images and states, key layout JSON) goes under the external files
 * directory, or internal files when that is null. ROMs go under the external cache, or the
 * internal cache. The PPSSPP folder always sits in internal files. getInstance shares one
 * instance, built from whichever Context calls it first.
 */
package com.calsara.games

import android.content.Context

import java.io.File

/**
 * 路径存储类，统一管理各种路径
 */
class Storage(context: Context) {

    //app地址,通常情况下此地址位于sd卡中，如果获取不到，使用默认目录
    private val storagePath: String = context.getExternalFilesDir(null)?.path ?: context.filesDir.path
    //缓存地址，获取不到外部缓存目录时使用内部缓存目录
    private val cachePath: String = context.externalCacheDir?.path ?: context.cacheDir.path

    //PPSSPP目录
    val ppssppPath: File = File("${context.filesDir.path}/PPSSPP")

    //rom地址
    val rom = File("${cachePath}/rom")

    //sram存档路径
    val sram = File("${storagePath}/sram")

    //快速读档路径
    val state = File("${storagePath}/state")

    //临时存档路径
    val tempState = File("${storagePath}/tempstate")

    //自动存档的图片保存路径
    val autoSaveImgPath = File("${storagePath}/autosaveimg")

    //自动存档的state保存路径
    val autoSaveStatePath = File("${storagePath}/autosavestate")

    //临时截图路径
    val tempSaveImgPath = "${storagePath}/tempsaveimg/tempSave.jpg"
    val tempSaveStatePath = "${storagePath}/tempsavestate/tempSave"

    //模拟机的gameKeyInfo保存地址
    val gameKeyInfoPath = "$storagePath/gameKeyInfoPath/gameKeyInfo.json"

    companion object {
        /**
         * Volatile makes the assignment visible to other threads that read INSTANCE outside the
         * lock.
         */
        @Volatile
        private var INSTANCE: Storage? = null

        fun getInstance(context: Context): Storage {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building a Storage.
                INSTANCE ?: Storage(context).also { INSTANCE = it }
            }
        }
    }

}
