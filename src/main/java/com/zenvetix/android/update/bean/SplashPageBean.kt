package com.zenvetix.android.update.bean

/**
 * The start page of the application.
 */
data class SplashPageBean(
    var imageUrl: String? = null,
    var jumpPath: String? = null,
    var duration: Int? = null
)
