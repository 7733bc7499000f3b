/*
 * Sets where a save's screenshot and state files end up. Auto saves take the temp paths by
 * reference. Other saves copy the temp files onto the paths already held by the caller's Ref
 * holders.
 */
package com.calsara.games

import com.blankj.utilcode.util.FileUtils
import com.calsara.games.util.Constants

import kotlin.jvm.internal.Ref

internal fun copySaveArchive(
    saveType: Int,
    archiveImgPath: Ref.ObjectRef<String>,
    tempArchiveImgPath: String,
    archiveStatePath: Ref.ObjectRef<String>,
    tempArchiveStatePath: String,
): Any {
    // Auto saves only repoint the Ref holders and copy no files, so this branch returns Unit.
    // Otherwise the result is the Boolean from the second FileUtils.copy, and the first copy's
    // result is dropped.
    return if (saveType == Constants.SAVE_TYPE_AUTO) {
        archiveImgPath.element = tempArchiveImgPath
        archiveStatePath.element = tempArchiveStatePath
        Unit
    } else {
        FileUtils.copy(tempArchiveImgPath, archiveImgPath.element)
        FileUtils.copy(tempArchiveStatePath, archiveStatePath.element)
    }
}
