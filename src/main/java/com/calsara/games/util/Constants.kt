/*
 * Integer save-type codes and string keys for the audio, vibration and two archive-info-list
 * settings.
 */
package com.calsara.games.util

object Constants {

    val SAVE_TYPE_AUTO = 0
    val SAVE_TYPE_NEW = 1
    val SAVE_TYPE_QUICK = 2

    val AUDIO_ENABLED = "audioEnabled"
    val VIBRATE_ENABLE = "vibrateEnabled"

    val AUTO_ARCHIVE_INFO_LIST = "autoArchiveInfoList"
    val MY_ARCHIVE_INFO_LIST = "myArchiveInfoList"

}
