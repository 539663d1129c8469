/*
 * Gives this install a random id, created on the first call and read back from private
 * SharedPreferences on every later call.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.utils

import android.content.Context
import java.util.UUID

object U {
    private const val PREFS = "jt_device"
    private const val KEY_DEVICE_ID = "unique_device_id"

    /**
     * A stable id for this install: made once, then kept in SharedPreferences.
     */
    @Synchronized
    fun generateUniqueDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        // Dashes are removed, so the id is 32 hex characters.
        val id = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }
}
