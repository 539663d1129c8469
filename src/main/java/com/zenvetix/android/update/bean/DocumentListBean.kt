package com.zenvetix.android.update.bean

/**
 * A document of the product, as listed.
 */
data class DocumentListBean(
    var documentCode: String? = null,
    var documentName: String? = null,
    var updateTime: String? = null
)
