package com.zenvetix.android.update.bean

/**
 * What the caller adds to a version check; a null field is left out of the request.
 */
data class ReqVersionBean(
    var versionCode: String? = null,
    var appCode: String? = null,
    var grayCoded: String? = null,
    var mobileNumber: String? = null,
    var networkType: String? = null,
    var ipAddress: String? = null,
    var latitudeAndLongitude: String? = null
)
