package com.zenvetix.android.update.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeDateUtil {
    const val YMDHMS = "yyyy-MM-dd HH:mm:ss"
    /**
     * The default pattern stops at the hour, so two values are equal only within the same clock
     * hour.
     */
    private const val YMDH = "yyyy-MM-dd HH"
    /**
     * Default format time
     */
    fun getToday(pattern: String = YMDH): String {
        val sdf = SimpleDateFormat(pattern, Locale.getDefault())
        return sdf.format(Date(System.currentTimeMillis()))
    }
}
