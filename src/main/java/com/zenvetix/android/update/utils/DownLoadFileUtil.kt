package com.zenvetix.android.update.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File

object DownLoadFileUtil {
    /**
     * Where the silent download of a version goes: the same file the update dialog downloads to,
     * <externalCacheDir or cacheDir>/ApkFile/<apkFilePath>_<versionCode>.apk.
     */
    fun getSilentFile(context: Context, apkFilePath: String, versionCode: String?): File {
        val dir = File(context.externalCacheDir ?: context.cacheDir, "ApkFile")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, apkFilePath + "_" + versionCode + ".apk")
    }

    /** Whether the active network is Wi-Fi. */
    fun isWifiConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
