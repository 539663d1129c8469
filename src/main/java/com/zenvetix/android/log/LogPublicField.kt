package com.zenvetix.android.log

/**
 * The fields sent with every upload: which app, which device, which version.
 */
data class LogPublicField(
    val app_key: String,
    val device_id: String,
    val app_version: String = ""
)
