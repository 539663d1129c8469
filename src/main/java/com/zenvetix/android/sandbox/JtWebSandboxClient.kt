/*
 * Holds the single process-wide sandbox client, which decides whether an H5 URL opens online or
 * from a locally unpacked offline package. init stores the context and config. When terminal
 * options are present, init also configures TerminalConsoleManager and asks the offline engine for
 * the product's app list. init must run before any other member, because config and context are
 * lateinit and the lazy engine reads context. open and handleUrl look the app id up in the
 * database, may start a background download, and return either the original URL or a file URL to
 * the local index page. clean wipes the tables and the offline folder on a worker thread.
 */
package com.zenvetix.android.sandbox

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.zenvetix.android.sandbox.db.WebAppDao
import com.zenvetix.android.sandbox.db.WebAppDb
import com.zenvetix.android.sandbox.offline.OfflineEngine
import com.zenvetix.android.sandbox.offline.OfflineHelper
import com.zenvetix.android.sandbox.ui.JtWebActivity
import com.zenvetix.android.sandbox.utils.FileUtils
import com.zenvetix.android.update.TerminalConsoleManager
import java.io.File
import kotlin.concurrent.thread

/**
 * 沙盒客户端
 */
class JtWebSandboxClient private constructor() {

    /**
     * 沙盒配置
     */
    lateinit var config: SandboxConfig
        /**
         * Written only by init; reading it before init throws
         * UninitializedPropertyAccessException.
         */
        private set


    /**
     * 应用程序上下文
     */
    lateinit var context: Context
        private set


    /**
     * 离线web数据库操作类
     */
    private val dao: WebAppDao by lazy {
        // Resolved on first access, so the database instance is looked up only when handleUrl
        // first needs a record.
        WebAppDb.getInstance().webAppDao
    }


    /**
     * 离线web引擎
     */
    private val offlineEngine: OfflineEngine by lazy {
        // Captures the context set by init, so its first use must come after init.
        OfflineEngine(context)
    }


    /**
     * 初始化方法
     */
    fun init(context: Context, config: SandboxConfig) {
        this.context = context
        this.config = config

        // 如果配置了离线包token配置, 就进行同步离线包配置
        val terminalOptions = config.terminalOptions
        // Without terminal options there is no console setup and no app-list sync, and
        // syncOfflineAppData later does nothing either.
        if (terminalOptions != null) {
            TerminalConsoleManager.getInstance().apply {
                setDebug(this@JtWebSandboxClient.config.isDebug)
                setCurrentEnv(config.envMode)
                init(context, terminalOptions)
            }
            // 同步离线包
            offlineEngine.queryAppList(terminalOptions.productCode)
        }
    }


    /**
     * 更新/同步app列表信息
     * 同步完成后, 会进行后台静默下载
     */
    fun syncOfflineAppData(grayParams: String? = null) {
        // Skipped silently when terminal options or the product code are missing; grayParams is
        // passed through unchanged and defaults to null.
        config.terminalOptions?.productCode?.let {
            offlineEngine.queryAppList(it, grayParams)
        }
    }


    /**
     * 执行打开网页的操作
     */
    fun open(context: Context, url: String, appId: String? = null, requestCode: Int? = null) {
        // The activity receives whatever handleUrl chose, either the caller's URL or a local file
        // URL.
        val jtH5Url = handleUrl(context, url, appId)
        JtWebActivity.start(context, jtH5Url, requestCode)
    }


    /**
     * 处理离线包服务
     *
     * @return 返回H5的URL
     */
    @Suppress("DEPRECATION")
    fun handleUrl(context: Context, url: String, appId: String? = null): String {
        val uri = Uri.parse(url)
        var offlineAppId = appId
        // 如果从参数中没有拿到, 从H5链接的参数中拿
        if (offlineAppId.isNullOrEmpty()) {
            // 获取H5链接上的参数
            offlineAppId = uri.getQueryParameter(OfflineHelper.OFFLINE_APP_ID)
        }
        Log.d(TAG, "url is $url , app id is $offlineAppId")
        // 如果有APPID才进行离线处理
        val jtH5Url: String = if (!offlineAppId.isNullOrEmpty()) {
            // The offline path is only possible when the database has a record for this id; an
            // unknown id falls back to the original URL.
            val appInfo = dao.queryByKey(offlineAppId)
            Log.d(TAG, "appInfo: $appInfo")
            if (appInfo == null) {
                Log.d(TAG, "appInfo not found")
                url
            } else {
                // Offline loading happens only when the record is not online and config.isOnline
                // is not true; because isOnline is nullable, null also allows offline loading.
                Log.d(TAG, "config isOnline: ${config.isOnline}")
                // 如果app不在线, 就表示需要通过离线包读取
                if (!appInfo.online) {
                    // 如果config设置了不通过离线包打开
                    if (config.isOnline == true) {
                        // 就直接用原URL打开WEB
                        url
                    } else {
                        // 判断下是否有新版本
                        val hasNewVersion = appInfo.hasNewVersion()
                        // 如果有新版本
                        if (hasNewVersion) {
                            Log.d(TAG, "has new version: ${appInfo.version}")
                            // A pending new version starts a download and serves the online URL
                            // this time, even if an older package is already on disk.
                            offlineEngine.download(appInfo)
                            // 如果有新版本, 直接返回原URL
                            url
                        }
                        // 看看有没有下载过, 如果下载过, 直接处理
                        else {
                            // For each app id there is a current package and a new package; a
                            // finished new package is promoted before anything is read.
                            val curFile = OfflineHelper.getCurFile(context, offlineAppId)
                            val newFile = OfflineHelper.getNewFile(context, offlineAppId)
                            // 如果新版存在, 替换以前的模板
                            if (newFile.exists()) {
                                // The old package is deleted before the new one is renamed to the
                                // current-package name, so the lookup below reads the newest
                                // files.
                                FileUtils.deleteDir(curFile)
                                FileUtils.rename(newFile, OfflineHelper.OFFLINE_PATH_CUR)
                            }
                            val basePath = if (uri.path.isNullOrEmpty()) File.separator else uri.path
                            // A path that already ends in the index file name is used as is;
                            // otherwise the index file inside that directory is used, so /a/b
                            // resolves to cur/a/b plus the index file.
                            val h5IndexHtml = File(curFile.absolutePath + basePath).let { if (it.name == OfflineHelper.OFFLINE_INDEX_HTML) it else File(it, OfflineHelper.OFFLINE_INDEX_HTML) }
                            Log.d(TAG, "h5IndexHtml is ${h5IndexHtml.absolutePath}")
                            // 判断 离线模板存在
                            if (h5IndexHtml.exists()) {
                                // 使用本地离线文件
                                var h5Url = "file://${h5IndexHtml.absolutePath}"
                                Log.d(TAG, "h5IndexHtml exists ,h5Url is $h5Url")
                                // 拼接上用户之前传递过来的部分
                                if (!uri.fragment.isNullOrEmpty()) {
                                    h5Url += "#${uri.fragment}"
                                }
                                // 拼接上用户之前传递过来的部分
                                if (!uri.query.isNullOrEmpty()) {
                                    h5Url += "?${uri.query}"
                                }
                                // 如果开启了测试终端, 才做测试终端的操作
                                Log.d(
                                    TAG,
                                    "test config isDebug: ${config.isDebug} enable: ${appInfo.testInfo?.enable} url: ${appInfo.testInfo?.url}"
                                )
                                // With debug on and the test entry enabled, a download starts even
                                // though a usable local page is being returned.
                                if (config.isDebug && (appInfo.testInfo?.enable == true)) {
                                    // 进行后台下载
                                    offlineEngine.download(appInfo)
                                }
                                // 返回可被访问的URL地址
                                h5Url
                            } else {
                                // No index file means there is no usable package, so a download is
                                // started and the online URL is served for now.
                                Log.d(TAG, "h5IndexHtml file not found ")
                                // 离线包更新
                                offlineEngine.download(appInfo)
                                // 本地H5离线包不存在, 直接返回原URL
                                url
                            }
                        }
                    }
                } else {
                    // 如果app在线, 就直接用原URL打开WEB
                    url
                }
            }
        } else {
            url
        }

        // The mode is inferred by string comparison: any result equal to the input URL is reported
        // as online.
        val hintText = if (jtH5Url == url) {
            "在线模式 URL：$jtH5Url"
        } else {
            "离线模式 URL：$jtH5Url"
        }
        // With debug on, the chosen URL is shown as a toast on the passed context; otherwise it
        // only goes to the log.
        if (config.isDebug) {
            Toast.makeText(context, hintText, Toast.LENGTH_SHORT).show()
        } else {
            Log.d(TAG, hintText)
        }
        return jtH5Url
    }


    /**
     * 清除离线包缓存
     */
    fun clean() {
        // Runs on a new thread so database and file deletion stay off the caller's thread; errors
        // are caught and logged rather than rethrown, and the caller gets no completion signal.
        thread {
            // 依然放到子线程后去
            try {
                WebAppDb.getInstance().clearAllTables()
                // Removes the offline web folder under the app's filesDir, including everything
                // inside it.
                val parentFile = File(context.filesDir, OfflineHelper.OFFLINE_WEB_FOLDER_NAME)
                FileUtils.deleteDir(parentFile)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                Log.d(TAG, "clean error: ${throwable.message}")
            }
        }
    }


    /**
     * The JVM initialises this holder on first access, so the client is created lazily and only
     * once.
     */
    private object InstanceHelper {
        val sSingle = JtWebSandboxClient()
    }


    companion object {
        const val TAG = "JtWebSandboxClient"

        /**
         * JvmStatic lets Java callers use JtWebSandboxClient.getInstance() directly.
         */
        @JvmStatic
        fun getInstance(): JtWebSandboxClient = InstanceHelper.sSingle
    }
}
