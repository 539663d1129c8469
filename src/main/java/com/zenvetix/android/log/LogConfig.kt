package com.zenvetix.android.log

/**
 * Log settings: files are named "<namePrefix>_log_<yyyyMMdd>.xlog" (track: "<namePrefix>_track_…")
 * and kept [cacheDays] days. Debug builds log every level and echo to logcat.
 */
data class LogConfig(
    val namePrefix: String = "jt",
    val cacheDays: Int = 7,
    val isDebug: Boolean = false,
    val level: Int = if (isDebug) LogInstance.LEVEL_VERBOSE else LogInstance.LEVEL_INFO,
    val consoleLogOpen: Boolean = isDebug
)
