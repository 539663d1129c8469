package com.zenvetix.android.update.bean

import java.io.Serializable

/**
 * 广告轮播图实体类
 */
data class AdvertisingFigure(
    var isSkip: TerminalEnumBean?,
    var jumpPath: String?,
    var url: String?,
    var richText: String?,
    var richTextUrl: String?,
    var richTextTitle: String?
) : Serializable
