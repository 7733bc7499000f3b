package com.calsara.games.entity

import java.io.Serializable

/**
 * 存档信息
 */
data class ArchiveInfo(
    var name: String = "",  //名称
    var createTime: Long = 0,  //创建时间
    var archiveImgPath: String = "", //图片路径
    var saveType: Int = 0, //存档类型
    var statePath: String = "", // state路径
) : Serializable
