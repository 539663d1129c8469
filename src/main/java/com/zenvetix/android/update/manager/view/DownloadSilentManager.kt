/*
 * Downloads an update APK in the background only while the device is on Wi-Fi, stopping and
 * restarting as connectivity changes. doWork checks for a finished copy through the download
 * database record, keyed by the digest of the URL plus the file path. If none is found it calls
 * downLoad, which starts the transfer and registers a NetWorkStatus callback. That callback calls
 * resume or stop on each capability change, and both use the URL, path and task id that downLoad
 * stored. complete clears that state and unregisters the callback, so later network changes no
 * longer restart the download.
 */
package com.zenvetix.android.update.manager.view

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.util.Log
import com.zenvetix.android.download.DownloadListener
import com.zenvetix.android.download.DownloadManager
import com.zenvetix.android.download.db.DbHolder
import com.zenvetix.android.update.bean.VersionBean
import com.zenvetix.android.update.utils.DownLoadFileUtil
import java.io.File

class DownloadSilentManager(
    private val appContext: Context,private val apkFilePath:String,val data: VersionBean
) : DownloadListener {
    private val tag: String = "DownloadService"
    private var downLoadUrl: String? = null
    private var filePath: String? = null
    private var mTaskId: String? = null
    private var netWorkListener: NetWorkStatus? = null
    /**
     * Guards unregisterNetWork so that each registration is unregistered at most once.
     */
    private var netWorkRegister = false
    fun doWork() {
        val downloadUrl = data.downloadLink
        val versionName = data.versionCode
        // Returns early when there is no APK directory, no link or no versionCode.
        if (apkFilePath.isBlank()) return
        if (downloadUrl.isNullOrBlank() || versionName.isNullOrBlank()) return
        val targetFile = DownLoadFileUtil.getSilentFile(appContext,apkFilePath,versionName)
        val localExists = targetFile.exists()
        if (localExists) {
            val dbHolder = DbHolder(appContext)
            // This key matches the task id built in downLoad, so it finds the record of an earlier
            // run for the same URL and target file. A stored downloadLocation equal to size marks
            // that run as finished.
            val fileInfo = dbHolder.getFileInfo(
                DownloadManager.digest(
                    downloadUrl +
                            targetFile.absolutePath
                )
            )
            if (fileInfo != null) {
                val downloadLocation = fileInfo.downloadLocation
                if (downloadLocation == fileInfo.size) {
                    Log.d(tag, "本地已存在该文件，当前认定${versionName}已经静默下载完成")
                    unregisterNetWork()
                    return
                }
            }
        }
        downLoad(downloadUrl, targetFile)
    }

    private fun downLoad(downLoadUrl: String?, file: File) {
        if (downLoadUrl == null) return
        val isWifiConnected =DownLoadFileUtil.isWifiConnected(appContext)
        if (!isWifiConnected) {
            return
        }
        if (downLoadUrl.isBlank()) return
        val uri = Uri.parse(downLoadUrl)
        val path = uri.path
        if (path != null && !path.endsWith(".apk")) return
        this.downLoadUrl = downLoadUrl
        this.filePath = file.absolutePath
        this.mTaskId = DownloadManager.digest(this.downLoadUrl+this.filePath)
        // The download starts before the network callback is registered; from then on the callback
        // keeps it Wi-Fi only.
        DownloadManager.getInstance().download(appContext, downLoadUrl, file.absolutePath, this)
        val request = NetworkRequest.Builder().build()
        val connectivityManager =
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        //监听网络状态，只有wifi情况下继续下载
        netWorkListener = NetWorkStatus()
        connectivityManager?.registerNetworkCallback(request, netWorkListener!!)
        netWorkRegister = true
    }

    fun resume() {
        // mTaskId is null before downLoad and after complete, so capability changes outside an
        // active download start nothing.
        if (mTaskId != null) {
            DownloadManager.getInstance().download(appContext, this.downLoadUrl, this.filePath, this)
        }
    }

    fun stop() {
        DownloadManager.getInstance().cancel(this.downLoadUrl, this.filePath)
    }

    /**
     * It is registered with a default NetworkRequest, so it hears changes on any network. Each
     * change with internet access restarts the download on Wi-Fi and cancels it otherwise.
     */
    inner class NetWorkStatus : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network, networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            //当前可以访问外网了，但是不一定就只是wifi的情况
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                val isWifiConnected = DownLoadFileUtil.isWifiConnected(appContext)
                if (isWifiConnected) {
                    //正在使用WIFI网络
                    Log.d(javaClass.name, "当前在使用WiFi上网")
                    resume()

                } else {
                    //正在使用其他网络，暂停下载
                    Log.d(javaClass.name, "当前在使用其他网络")
                    stop()
                }
            }
        }
    }

    override fun onProgress(total: Long, progress: Long) {
        if (total > 0) {
            // Multiplies before dividing, in Long, to keep precision; for example, 50 of 200 bytes
            // gives 25. A total of 0 is skipped to avoid dividing by zero.
            val present = (progress * 100 / total).toInt()
            Log.d(tag, "下载中,进度$present")
        }
    }

    override fun onFail(errorInfo: String?) {
        Log.d(tag, "下载失败:$errorInfo")
    }

    override fun repeat() {
        Log.d(tag, "重复下载")
    }

    override fun complete() {
        // Clearing the task id makes later resume calls do nothing.
        mTaskId = null
        downLoadUrl = null
        this.filePath = null
        unregisterNetWork()
        Log.d(tag, "下载完成")
    }

    private fun unregisterNetWork() {
        if (netWorkRegister) {
            netWorkRegister = false
            val connectivityManager =
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (netWorkListener != null && connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(netWorkListener!!)
            }
            netWorkListener = null
        }
    }
}
