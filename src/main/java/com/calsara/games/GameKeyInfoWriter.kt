/*
 * Serves as a (String) -> Unit callback that stores the key-info string on the activity and writes
 * it to the gameKeyInfoPath file, overwriting it.
 */
package com.calsara.games

import com.blankj.utilcode.util.FileIOUtils

import java.io.File

internal class GameKeyInfoWriter(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(gameKeyInfo: String) {
        activity.gameKeyInfo = gameKeyInfo
        FileIOUtils.writeFileFromString(File(activity.storage.gameKeyInfoPath), gameKeyInfo)
    }
}
