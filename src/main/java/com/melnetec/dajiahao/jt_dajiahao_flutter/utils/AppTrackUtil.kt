package com.melnetec.dajiahao.jt_dajiahao_flutter.utils

import android.content.Context
import android.os.PowerManager
import com.bytedance.applog.AppLog
import org.json.JSONObject

/**
 * The app's analytics events, sent to AppLog (Volcengine).
 */
object AppTrackUtil {

    fun locationEvent(event: String, params: List<Pair<String, Any>>) {
        AppLog.onEventV3(event, json(params))
    }

    fun trackEvent(event: String, vararg params: Pair<String, Any?>) {
        AppLog.onEventV3(event, json(params.toList()))
    }

    /** params: a list of Pair<String, Any?> (Java callers pass a list of Pair<String, String>). */
    fun locationTraceEvent(params: List<*>) {
        AppLog.onEventV3("location_trace", json(params))
    }

    /**
     * The location-trace permission state: foreground and background location, notifications and
     * the battery-optimisation exemption.
     */
    fun locationTracePermissionEvent(context: Context) {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        locationTraceEvent(
            listOf(
                "location_permission" to PermissionUtil.hasLocationPermission(context),
                "background_location_permission" to PermissionUtil.hasBackLocationPermission(context),
                "notification_permission" to PermissionUtil.hasNotificationPermission(context),
                "ignore_battery_optimizations" to power.isIgnoringBatteryOptimizations(context.packageName)
            )
        )
    }

    /**
     * The logged-in user's profile.
     */
    fun userInfo(staffNo: String?, h5Version: String?) {
        AppLog.profileSet(json(listOf("staffNo" to staffNo, "h5Version" to h5Version)))
    }

    fun logout(lastUser: String?) {
        AppLog.onEventV3("logout", json(listOf("staffNo" to lastUser)))
    }

    private fun json(params: List<*>): JSONObject {
        val json = JSONObject()
        params.forEach {
            val (key, value) = it as Pair<*, *>
            json.put(key.toString(), value ?: JSONObject.NULL)
        }
        return json
    }
}
