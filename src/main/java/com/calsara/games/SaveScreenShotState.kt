/*
 * Writes a quality-20 JPEG screenshot and the emulator state to the given paths, without creating
 * folders or calling saveArchive.
 */
package com.calsara.games

import android.graphics.Bitmap

import com.blankj.utilcode.util.ImageUtils

internal fun MainActivity.saveScreenShotState(imgBitMap: Bitmap, archiveImgPath: String, archiveStatePath: String) {
    ImageUtils.save(imgBitMap, archiveImgPath, Bitmap.CompressFormat.JPEG, 20)
    retroViewUtils.saveState(retroView, archiveStatePath)
}
