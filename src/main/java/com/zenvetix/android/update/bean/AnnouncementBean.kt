package com.zenvetix.android.update.bean

/**
 * An announcement of the application.
 */
data class AnnouncementBean(
    var announcementCode: String? = null,
    var title: String? = null,
    var content: String? = null,
    var startTime: String? = null,
    var endTime: String? = null
)
