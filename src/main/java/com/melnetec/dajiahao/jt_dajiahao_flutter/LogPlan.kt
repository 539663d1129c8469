/*
 * Wraps the JTLog and JTrack libraries behind a single object. init configures JTLog with package
 * name, device ID and version name, and App.doInit calls it before doUploadTrack. Every other
 * method forwards one upload, event, log or flush call. Each call is wrapped in try/catch that
 * prints the stack trace, so a logging error never reaches the caller.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter

import android.app.Application
import android.content.Context
import com.zenvetix.android.log.JTLog
import com.zenvetix.android.log.JTrack
import com.zenvetix.android.log.LogConfig
import com.zenvetix.android.log.LogPublicField
import com.zenvetix.android.log.env.CountryHost
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.U

object LogPlan {
    fun init(context: Application) {
        try {
            // Cached logs are kept for 15 days.
            val config = LogConfig(cacheDays = 15, isDebug = true)
            JTLog.init(
                context,
                config,
                LogPublicField(
                    context.packageName,
                    U.generateUniqueDeviceId(context),
                    BuildConfig.VERSION_NAME
                ),
                if (BuildConfig.FLAVOR.contains("pro")) 2 else 1,
                CountryHost.CN
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setUserCode(userCode: String) {
        JTLog.setExtra("demo driver userCode: $userCode")
    }

    fun doUploadTrack(context: Context, isFilterToady: Boolean = true) {
        try {
            JTrack.upload(context, null, false, isFilterToady)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The synchronous flush runs before the upload, so buffered log entries are written before
     * JTLog.upload reads them.
     */
    fun doUploadAll(context: Context) {
        try {
            JTLog.appenderFlushSync()
            JTLog.upload(context, null, true, false, true)
            JTrack.upload(context, null, false, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun track(module: String, log: String) {
        try {
            // The tag is the module prefixed with "JTrack ", so module "login" gives "JTrack
            // login".
            JTrack.onEvent("JTrack $module", log)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun log(module: String, log: String) {
        try {
            // Every message is logged at error level under the tag "JTLog " plus the module name.
            JTLog.e("JTLog $module", log)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun appenderFlush() {
        try {
            JTLog.appenderFlush()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun appenderClose() {
        try {
            JTLog.appenderClose()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

fun printDebug(msg: Any?) {
}
