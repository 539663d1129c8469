/*
 * Holds one consultative record; every field is nullable and defaults to null, so an instance can
 * be built with no arguments and filled in later.
 */
package com.zenvetix.android.update.bean

data class ConsultativeBean (
    var productCode: String? = null,
    var consultativeCode: String? = null,
    var consultativeName: String? = null,
    var presentationUrl: String? = null,
    var createByName: String? = null,
    var createTime: String? = null,
    var updateByName: String? = null,
    var updateTime: String? = null,
    var version: String? = null,
    var id: Long? = null
)
