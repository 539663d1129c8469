package com.zenvetix.android.update.bean

/**
 * An agreement of the product, with its current version.
 */
data class ConsultativeDetailBean(
    var consultativeCode: String? = null,
    var consultativeName: String? = null,
    var presentationUrl: String? = null,
    var version: String? = null,
    var id: Long? = null
)
