/*
 * Sets up process-wide services at app start: attaches the auth SDK, initializes MMKV storage,
 * then configures LogUtils once for the whole app.
 */
package com.calsara.games

import android.app.Application
import android.util.Log

import com.blankj.utilcode.util.LogUtils
import com.tencent.mmkv.MMKV
import com.wh.authsdk.AuthApplication

class App : Application() {
    override fun onCreate() {
        // Runs before super.onCreate, so the SDK is attached ahead of the rest of startup.
        AuthApplication.attach(this)
        super.onCreate()
        // MMKV must be initialized before any MMKV instance is used.
        MMKV.initialize(this)
        // Every level from VERBOSE goes to the console and to "gba" files under filesDir/log, kept
        // 30 days.
        LogUtils.getConfig()
            .setGlobalTag(null) // 设置全局标签
            .setLogHeadSwitch(true) // 设置log头信息开关
            .setConsoleSwitch(true) // 设置log控制台输出开关
            .setLog2FileSwitch(true) // 设置log文件输出开关
            .setDir("${filesDir}/log/") // 设置log文件保存目录
            .setFilePrefix("gba") // 设置log文件前缀
            .setBorderSwitch(false) // 设置log边框开关
            .setSingleTagSwitch(true) // 设置log tag单标签输出
            .setConsoleFilter(Log.VERBOSE) // 设置log控制台输出的最小等级
            .setFileFilter(Log.VERBOSE) // 设置log文件输出的最小等级
            .setStackDeep(5) // 设置 Log 的堆栈深度
            .setStackOffset(0) // 设置打印栈偏移量
            .setSaveDays(30) // 设置日志可保留天数
    }
}
