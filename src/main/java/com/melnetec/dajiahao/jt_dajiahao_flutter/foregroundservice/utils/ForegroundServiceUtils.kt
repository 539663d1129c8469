package com.melnetec.dajiahao.jt_dajiahao_flutter.foregroundservice.utils

import android.app.Service
import android.content.ComponentName
import android.content.pm.ServiceInfo

object ForegroundServiceUtils {
    /**
     * Whether the manifest declares the service with android:stopWithTask="true", so the system
     * stops it when the user swipes the task away.
     */
    fun isSetStopWithTaskFlag(service: Service): Boolean {
        val info = service.packageManager.getServiceInfo(ComponentName(service, service.javaClass), 0)
        return info.flags and ServiceInfo.FLAG_STOP_WITH_TASK != 0
    }
}
