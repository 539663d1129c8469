package com.zenvetix.android.update.bean

/**
 * One document with its content.
 */
data class DocumentDetailBean(
    var documentCode: String? = null,
    var documentName: String? = null,
    var content: String? = null,
    var updateTime: String? = null
)
