/*
 * Records an automatic save. It makes sure the auto-save image and state folders exist, writes a
 * JPEG screenshot and the emulator state to the given paths, then passes those paths to
 * saveArchive as SAVE_TYPE_AUTO.
 */
package com.calsara.games

import android.graphics.Bitmap

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.calsara.games.util.Constants

internal fun MainActivity.saveScreenShotFiles(imgBitMap: Bitmap, archiveImgPath: String, archiveStatePath: String) {
    // 创建多级文件夹
    if (!storage.autoSaveImgPath.exists()) {
        FileUtils.createOrExistsDir(storage.autoSaveImgPath)
    }

    if (!storage.autoSaveStatePath.exists()) {
        FileUtils.createOrExistsDir(storage.autoSaveStatePath)
    }

    // JPEG quality 20 out of 100 keeps the screenshot small. The folders created above must exist
    // before this write.
    ImageUtils.save(imgBitMap, archiveImgPath, Bitmap.CompressFormat.JPEG, 20)
    retroViewUtils.saveState(retroView, archiveStatePath)
    saveArchive(
        saveType = Constants.SAVE_TYPE_AUTO,
        tempArchiveImgPath = archiveImgPath,
        tempArchiveStatePath = archiveStatePath,
    )
}
