package com.calsara.games

import com.blankj.utilcode.util.FileIOUtils

import java.io.File

/**
 * Keeps gameKeyInfo in memory and its file on disk in step.
 */
internal class GameKeyInfoWriter(private val activity: MainActivity) : Function1<String, Unit> {
    override fun invoke(it: String) {
        activity.gameKeyInfo = it
        val gameKeyInfoPath = activity.storage.gameKeyInfoPath
        FileIOUtils.writeFileFromString(File(gameKeyInfoPath), it)
    }
}
