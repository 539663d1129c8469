/*
 * Prepares the app process at startup and drives the later SDK setup that other code triggers.
 * onCreate does nothing in a process whose name contains "pushcore". Otherwise it fills the
 * companion references, applies the stored language and clears the offline H5 asset folder once
 * per version name. doInit and initVolcengineSDK hold the heavier setup and are called separately.
 * onLogin and onLogout set or clear the user identity on AppLog and AppTrackUtil.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.webkit.WebView
import com.bytedance.applog.AppLog
import com.bytedance.applog.InitConfig
import com.bytedance.applog.UriConfig
import com.bytedance.applog.encryptor.EncryptorUtil
import com.zenvetix.android.sandbox.ui.WebProgress
import com.melnetec.dajiahao.jt_dajiahao_flutter.retrofit.RetrofitFormNetwork
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.AppTrackUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.DNSUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.LocalUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.TTsUtil
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.HashMap

class App : Application() {

    /**
     * Becomes true only after AppLog.init returns without throwing, so a failed or skipped attempt
     * can be retried by calling initVolcengineSDK again.
     */
    var volcengineInit = false

    companion object {
        /**
         * Both lateinit references are assigned only in onCreate of a non-push process, so reading
         * them in a "pushcore" process throws UninitializedPropertyAccessException.
         */
        lateinit var instance: Context
        lateinit var app: App
    }

    override fun onCreate() {
        super.onCreate()

        // 推送进程不做初始化
        if (Application.getProcessName().contains("pushcore")) {
            // Returning here also skips the language setup and the H5 reset, not just the
            // companion assignments.
            return
        }
        instance = this
        app = this
        LocalUtil.init(this)
        // The same call runs again in onConfigurationChanged, so the app language is set again
        // after a system configuration change.
        LocalUtil.changeAppLanguage(this)

        // Clears offline H5 files once per distinct version string.
        resetLocalH5File(BuildConfig.VERSION_NAME)
    }

    fun doInit() {
        Log.e("devDebug", "doInit")
        WebProgress.WEB_PROGRESS_DEFAULT_HEIGHT = 10
        WebProgress.WEB_PROGRESS_COLOR = "#E6262C"

        try {
            // The empty catch swallows any exception from this call, so startup carries on either
            // way.
            WebView.setWebContentsDebuggingEnabled(false)
        } catch (e: Exception) {
        }

        VersionController.init(this)

        LogPlan.init(this)
        // Passes false for isFilterToady, overriding LogPlan's default of true.
        LogPlan.doUploadTrack(applicationContext, false)

        // The header gets the token read at this moment; a token saved later is not picked up
        // unless this line runs again.
        RetrofitFormNetwork.getHeaders()["Authorization"] = "Bearer " + LocalUtil.readToken()

        DNSUtil.init(this)

        TTsUtil.init(this)
    }


    fun initVolcengineSDK() {
        // Once initialized, any later call returns here without doing anything.
        if (volcengineInit) {
            Log.d(
                "initVolcengineSDK",
                "-----------------------火山引擎控制塔配置拉取失败----------------------"
            )
            return
        }
        // A false result skips setup without setting the flag, so the version check is made again
        // on the next call.
        if (!VersionController.uploadHuoShanLog()) {
            return
        }
        // 1. 初始化火山引擎相关配置
        runCatching {
            Log.d(
                "initVolcengineSDK",
                "-----------------------火山引擎开始初始化----------------------"
            )

            val config = InitConfig("YOUR_APP_ID", "示例司机APP")

            config
                .setUriConfig(
                    UriConfig.createByDomain(
                        "https://collect.example",
                        null
                    )
                )
                .setAutoStart(true)
                .setAutoTrackEnabled(true)
                .setLogEnable(false)
                .setEncryptor { src, keyVersion -> EncryptorUtil.encrypt(src, keyVersion) }
                .setH5BridgeEnable(true)
                .setH5CollectEnable(true)
                .setH5BridgeAllowlist(
                    listOf(
                        "https://demo-driver.example",
                        "https://driver.example"
                    )
                )
                .setTrackCrashType(Int.MAX_VALUE) //自动采集崩溃
            // This global switch is set before AppLog.init runs.
            AppLog.setEncryptAndCompress(true)

            AppLog.init(this, config)
            volcengineInit = true
            Log.d(
                "initVolcengineSDK",
                "-----------------------火山引擎初始化成功----------------------"
            )
        }.onFailure {
            it.printStackTrace()
            Log.d(
                "initVolcengineSDK",
                "-----------------------火山引擎初始化失败----------------------"
            )
        }
    }

    //用户登录
    fun onLogin(staffNo: String?, h5Version: String?) {
        // The ID is set outside the try, so it applies even if building the JSON fails. A null
        // staffNo is passed through here and to AppTrackUtil, but becomes "" in the profile and
        // the header.
        AppLog.setUserUniqueID(staffNo)
        try {
            val jsonObject = JSONObject()
            jsonObject.put("staffNo", staffNo ?: "")
            AppLog.profileSet(jsonObject)
            //添加公共header参数
            val customHeader: HashMap<String, String> = HashMap()
            customHeader["staffNo"] = staffNo ?: ""
            AppLog.setHeaderInfo(customHeader)

            AppTrackUtil.userInfo(staffNo, h5Version)
            AppTrackUtil.locationTraceEvent(
                listOf(
                    Pair("user_code", staffNo),
                    Pair("app_run", "应用启动")
                )
            )
        } catch (e: JSONException) {
            // Only JSONException is caught; any other exception from the AppLog or AppTrackUtil
            // calls reaches the caller.
            e.printStackTrace()
        }
    }

    //用户登出
    fun onLogout(lastUser: String?) {
        // Clears the ID and the custom header that onLogin set. lastUser is only forwarded to
        // AppTrackUtil.
        AppLog.setUserUniqueID(null)
        AppLog.setHeaderInfo(null)
        AppTrackUtil.logout(lastUser)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocalUtil.changeAppLanguage(this)
    }




    /**
     * 该版本首次运行时，
     * 清理离线文件
     */
    private fun resetLocalH5File(version: String) {
        // For example, the first launch of version "2.3.0" clears the assets and marks that
        // version. Later launches skip this step until the version string changes.
        if (LocalUtil.getVersionFirstRun(version)) {
            clearJtOfflineWebAssets(this)
            LocalUtil.setVersionNotFirstRun(version)
        }
    }

    fun clearJtOfflineWebAssets(context: Context) {
        // Only the folder's contents are removed; the folder itself is kept.
        val rootDir = File(context.filesDir, "JtOfflineWebAssets")
        if (rootDir.exists() && rootDir.isDirectory) {
            // listFiles returns null on an I/O error, in which case nothing is deleted.
            rootDir.listFiles()?.forEach { child ->
                deleteRecursively(child)
            }
        }
    }

    fun deleteRecursively(file: File) {
        try {
            if (file.isDirectory) {
                // Children go first because File.delete fails on a non-empty directory. Its
                // boolean result is ignored and exceptions are swallowed, so a partial delete
                // passes silently.
                file.listFiles()?.forEach { deleteRecursively(it) }
            }
            file.delete()
        } catch (e: Exception) {

        }
    }


}
