package com.zenvetix.android.update.bean

import java.io.Serializable

/**
 * A coded value of the console (e.g. an update strategy: code "0" forced, "2" weak, "3" none, "4" silent).
 */
data class TerminalEnumBean(
    var code: String? = null,
    var name: String? = null,
    var id: String? = null
) : Serializable
