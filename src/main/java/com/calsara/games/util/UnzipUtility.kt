/*
 * Copies every entry of a zip stored in the app's assets into a folder. It reads entry by entry
 * from one stream and creates folders as they appear.
 */
package com.calsara.games.util

import android.content.Context
import java.io.File
import java.util.zip.ZipInputStream

object UnzipUtility {

    /**
     * 将 assets 中的 zip 解压到 destDir，保留其中的文件夹结构
     */
    fun unzip(context: Context, assetName: String, destDir: String) {
        ZipInputStream(context.assets.open(assetName)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(destDir, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // A file entry can come before any entry for its folder, so the parent path is
                    // created here too.
                    file.parentFile?.mkdirs()
                    file.outputStream().use { zip.copyTo(it) }
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
    }
}
