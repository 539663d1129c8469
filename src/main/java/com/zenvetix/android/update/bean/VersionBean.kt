package com.zenvetix.android.update.bean

import java.io.Serializable

/**
 * A version offered by the console's version check.
 */
data class VersionBean(
    var applicationCode: String? = null,
    var versionCode: String? = null,
    var updateStrategy: TerminalEnumBean? = null,
    var downloadLink: String? = null,
    var updatePresentation: String? = null
) : Serializable
