package com.zenvetix.android.update.bean

/**
 * A past version of the application.
 */
data class HistoryVersionBean(
    var versionCode: String? = null,
    var updateStrategy: TerminalEnumBean? = null,
    var updatePresentation: String? = null,
    var downloadLink: String? = null,
    var createTime: String? = null
)
