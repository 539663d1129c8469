/*
 * An IOException that also carries an optional numeric code and remark, both null unless passed to
 * the constructor.
 */
package com.zenvetix.android.http

import java.io.IOException

open class ApiException : IOException {

    val code: Int?
    final override val message: String?
    val remark: String?

    constructor(code: Int? = null, message: String?, remark: String? = null) : super(message) {
        this.code = code
        this.message = message
        this.remark = remark
    }
}
