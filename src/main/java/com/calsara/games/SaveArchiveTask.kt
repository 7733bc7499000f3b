/*
 * Finishes a save after the emulator has written a screenshot and a state to temporary files. It
 * copies them off the main thread to paths that share one timestamp. Then, on the main thread, it
 * records an ArchiveInfo in the list that matches saveType and stores that list with MmkvUtil.
 * Auto and quick saves edit the stored lists, while new saves and overwrites edit
 * myArchiveInfoAdapter's items. If either temporary file is missing, nothing happens.
 */
package com.calsara.games

import android.widget.Toast
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.calsara.games.entity.ArchiveInfo
import com.calsara.games.util.Constants
import com.calsara.games.util.MmkvUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

//保存存档
suspend fun MainActivity.saveArchiveTask(
    tempArchiveImgPath: String,
    tempArchiveStatePath: String,
    saveType: Int,
    position: Int
) {
    if (!FileUtils.isFileExists(tempArchiveImgPath)) return
    if (!FileUtils.isFileExists(tempArchiveStatePath)) return
    val currentTime = System.currentTimeMillis()
    // Every save type uses the autoSave directories. The single millisecond timestamp pairs each
    // image with its state file.
    val archiveImgPath = Ref.ObjectRef<String>().apply { element = storage.autoSaveImgPath.path + "/" + currentTime + ".jpg" }
    val archiveStatePath = Ref.ObjectRef<String>().apply { element = storage.autoSaveStatePath.path + "/" + currentTime }
    withContext(Dispatchers.IO) {
        copySaveArchive(
            saveType,
            archiveImgPath,
            tempArchiveImgPath,
            archiveStatePath,
            tempArchiveStatePath
        )
    }
    withContext(Dispatchers.Main) {
        // The holders are read only after copySaveArchive returns, so any path it stored in them
        // is the one recorded; the first field stays empty.
        val archiveInfo =
            ArchiveInfo("", currentTime, archiveImgPath.element, saveType, archiveStatePath.element)
        if (saveType == Constants.SAVE_TYPE_AUTO) {
            val archiveInfoList = MmkvUtil.getList<ArchiveInfo>(Constants.AUTO_ARCHIVE_INFO_LIST)
            archiveInfoList.add(0, archiveInfo)
            //自动存档最多保留5个
            if (archiveInfoList.size > 5) {
                // The newest entry goes first, so with five saved, inserting makes six and index 5
                // is the oldest. Its files are deleted before the entry is dropped.
                FileUtils.delete(archiveInfoList[5].archiveImgPath)
                FileUtils.delete(archiveInfoList[5].statePath)
                archiveInfoList.removeAt(5)
            }
            autoArchiveInfoAdapter.submitList(archiveInfoList)
            MmkvUtil.saveList(Constants.AUTO_ARCHIVE_INFO_LIST, archiveInfoList)
        } else if (saveType == Constants.SAVE_TYPE_NEW) {
            if (myArchiveInfoAdapter.items.isNotEmpty()) {
                // A quick save at index 0 stays first, so the new entry goes right after it.
                if (myArchiveInfoAdapter.items[0].saveType == Constants.SAVE_TYPE_QUICK) {
                    myArchiveInfoAdapter.add(1, archiveInfo)
                } else {
                    myArchiveInfoAdapter.add(0, archiveInfo)
                }
            } else {
                myArchiveInfoAdapter.add(0, archiveInfo)
            }
            myArchiveInfoAdapter.notifyDataSetChanged()
            MmkvUtil.saveList(
                Constants.MY_ARCHIVE_INFO_LIST,
                myArchiveInfoAdapter.items as ArrayList<ArchiveInfo>
            )
        } else if (saveType == Constants.SAVE_TYPE_QUICK) {
            // Reads the stored list rather than the adapter, so myArchiveInfoAdapter is not
            // refreshed on this path.
            val archiveInfoList: ArrayList<ArchiveInfo> =
                MmkvUtil.getList<ArchiveInfo>(Constants.MY_ARCHIVE_INFO_LIST)
            if (archiveInfoList.isNotEmpty()) {
                // Only one quick save is kept: if the head entry is a quick save, its files and
                // entry give way to the new one.
                if (archiveInfoList[0].saveType == Constants.SAVE_TYPE_QUICK) {
                    FileUtils.delete(archiveInfoList[0].archiveImgPath)
                    FileUtils.delete(archiveInfoList[0].statePath)
                    archiveInfoList.removeAt(0)
                }
            }
            archiveInfoList.add(0, archiveInfo)
            MmkvUtil.saveList(Constants.MY_ARCHIVE_INFO_LIST, archiveInfoList)

            Toast.makeText(this@saveArchiveTask, "快速存档成功", Toast.LENGTH_SHORT).show()
        } else {
            // Any other saveType overwrites the entry at position. The old files are deleted, and
            // the entry keeps its other fields but points at the new paths. If no item exists at
            // position, each step is skipped.
            FileUtils.delete(myArchiveInfoAdapter.getItem(position)?.archiveImgPath)
            FileUtils.delete(myArchiveInfoAdapter.getItem(position)?.statePath)
            myArchiveInfoAdapter.getItem(position)?.archiveImgPath = archiveImgPath.element
            myArchiveInfoAdapter.getItem(position)?.statePath = archiveStatePath.element
            myArchiveInfoAdapter.notifyItemChanged(position)
            MmkvUtil.saveList(
                Constants.MY_ARCHIVE_INFO_LIST,
                myArchiveInfoAdapter.items as ArrayList<ArchiveInfo>
            )
        }
        // Logs the milliseconds since currentTime, which covers both the copy and the list update.
        LogUtils.dTag("test", "SaveArchive second:  " + (System.currentTimeMillis() - currentTime))
    }
}
