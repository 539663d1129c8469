/*
 * Stores one web app's record of download, launch and version data, keyed by appId, and compares
 * the server version with the local one. Both comparisons strip every V or v, split on dots and
 * compare the parts as numbers from the left; testInfo parses the testConfig JSON on each access.
 */
package com.zenvetix.android.sandbox.db

import android.util.Log
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson

@Entity
data class WebAppInfo (
    /*-------应用ID------*/
    @PrimaryKey
    var appId: String,
    /*-------应用名字------*/
    var appName: String? = "",
    /*-------应用icon------*/
    var icon: String? = "",
    /*-------下载地址------*/
    var downloadUrl: String? = "",
    /*-------启动url------*/
    var url: String? = "",
    /*-------md5------*/
    var md5: String? = "",
    /*-------服务器版本号------*/
    var version: String? = "V1.0.0",
    /*-------客户端版本号------*/
    //本地是否有可离线包，没有就从远端更新并设置version；有可能当前离线包较新，但是version很旧，需要设置线上版最新版本
    var currentVersion: String? = "",
    /*-------应用优先级------*/
    var priority: Int = 0,
    /*-------是否在线------*/
    var online: Boolean = false,
    /*-------更新时间------*/
    var updateTime: Long = 0,
    /*-------测试配置------*/
    var testConfig: String? = ""
) {

    /**
     * 如果本地无版本信息，默认要下载新版本
     */
    fun hasNewVersion(): Boolean {
        // An empty local version always means a download; otherwise true only when the server
        // version is strictly greater, e.g. server V1.2.0 vs local 1.1.9 is true at the second
        // part, while 1.2 vs 1.2.0 is false because the part counts differ.
        if (currentVersion.isNullOrEmpty()) return true
        if (version.isNullOrEmpty()) return false
        val serverVersion = version!!.replace("V", "").replace("v", "").split(".")
        val localVersion = currentVersion!!.replace("V", "").replace("v", "").split(".")
        if (serverVersion.size != localVersion.size) return false
        for (index in serverVersion.indices) {
            // Parts are compared as Ints, so "10" beats "9"; a non-numeric part makes toInt throw
            // NumberFormatException.
            if (serverVersion[index].toInt() > localVersion[index].toInt()) {
                return true
            }
            if (serverVersion[index].toInt() < localVersion[index].toInt()) {
                return false
            }
        }
        return false
    }

    /**
     * 当有新版本时，版本号也可能存在覆盖本地情况
     */
    fun isNeedUpdateCurrentVersion(): Boolean {
        // Mirror of hasNewVersion: true only when the local version is strictly newer, e.g. local
        // 2.0.1 vs server 2.0.0; equal versions or an empty side give false.
        if (version.isNullOrEmpty()) return false
        if (currentVersion.isNullOrEmpty()) return false
        val serverVersion = version!!.replace("V", "").replace("v", "").split(".")
        val localVersion = currentVersion!!.replace("V", "").replace("v", "").split(".")
        if (serverVersion.size != localVersion.size) return false
        for (index in serverVersion.indices) {
            if (localVersion[index].toInt() > serverVersion[index].toInt()) {
                return true
            }
            if (localVersion[index].toInt() < serverVersion[index].toInt()) {
                return false
            }
        }
        return false
    }

    val testInfo: TestConfig? get() {
        // An empty config, or JSON that Gson cannot parse, yields null, so callers treat it as
        // having no test setup.
        if (testConfig.isNullOrEmpty()) return null
        try {
            return Gson().fromJson(testConfig, TestConfig::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            Log.e("JtWebSandboxClient", "测试信息配置错误")
        }
        return null
    }

    companion object {
        const val PRIORITY_MAX = 3
    }
}
