/*
 * Syncs offline H5 packages: queryAppList fetches the product's application list, writes every
 * gray-hit entry into the local WebAppDao with one shared timestamp, deletes rows that timestamp
 * did not touch, and starts download for the remaining high-priority rows with a new version.
 * download saves the archive, checks its MD5, unpacks it into a temp directory and renames that
 * into the current or new slot before saving currentVersion. All database and file work runs
 * inside launchOnUI, which moves it onto Dispatchers.IO and catches exceptions.
 */
package com.zenvetix.android.sandbox.offline

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.zenvetix.android.download.DownloadListener
import com.zenvetix.android.download.DownloadManager
import com.zenvetix.android.sandbox.JtWebSandboxClient
import com.zenvetix.android.sandbox.db.TestConfig
import com.zenvetix.android.sandbox.db.WebAppDao
import com.zenvetix.android.sandbox.db.WebAppDb
import com.zenvetix.android.sandbox.db.WebAppInfo
import com.zenvetix.android.sandbox.http.OfflineApi
import com.zenvetix.android.sandbox.utils.FileUtils
import com.zenvetix.android.update.TerminalConsoleManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import java.io.File
import java.security.MessageDigest

class OfflineEngine(val context: Context) : ViewModel() {
    /**
     * Built on first use from the shared Retrofit instance, so that instance must be configured
     * before the first query.
     */
    private val api: OfflineApi by lazy {
        val retrofit: Retrofit = TerminalConsoleManager.getInstance().retrofit
        retrofit.create(OfflineApi::class.java)
    }
    private val dao: WebAppDao by lazy { WebAppDb.getInstance().webAppDao }

    /**
     *  查询 App 列表
     * */
    fun queryAppList(productCode: String, grayParams: String? = null) {
        launchOnUI {
            Log.d("JtWebSandboxClient", "queryAppList start ")
            // A sorted map keeps the JSON key order fixed, productCode before systemTypes.
            val params = sortedMapOf("productCode" to productCode, "systemTypes" to mutableListOf("H5"))
            val appListResponse = api.queryAppList(map2RequestBody(params))
            if (appListResponse.isSuccess.not()) {
                Log.d("JtWebSandboxClient", "queryAppList fail ")
                // A failed response leaves the database unchanged; no rows are refreshed or
                // deleted.
                return@launchOnUI
            }
            Log.d("JtWebSandboxClient", "queryAppList success : ${appListResponse.data}")
            val appList = appListResponse.data?.applications
            // One timestamp for the whole pass; the cleanup loop below treats any row with an
            // older updateTime as stale.
            val startTimeMillis = System.currentTimeMillis()
            appList?.forEach {
                val hit = it.isHit(grayParams)
                Log.d(
                    "JtWebSandboxClient",
                    "${it.applicationCode} grayParams is $grayParams , gray hit $hit"
                )
                // Apps that miss the gray check are not refreshed, so an app returned by the
                // server but not hit is still deleted in the cleanup.
                if (hit && it.applicationCode != null) {
                    var info: WebAppInfo? = dao.queryByKey(it.applicationCode!!)
                    if (info == null) {
                        info = WebAppInfo(it.applicationCode!!)
                        info.appName = it.applicationName
                        info.md5 = it.thirtyTwoMd5
                        info.downloadUrl = it.downloadLink
                        info.version = it.versionCode
                        info.testConfig = it.updatePresentation
                        // The strategy code is parsed with toInt; a null code gives 0, but a
                        // non-numeric one throws, and launchOnUI catches it, ending the rest of
                        // this pass.
                        info.priority = it.updateStrategy?.code?.toInt() ?: 0
                        info.updateTime = startTimeMillis
                        info.online = isOnline(it.updateBrief)
                    } else {
                        info.appName = it.applicationName
                        info.md5 = it.thirtyTwoMd5
                        info.downloadUrl = it.downloadLink
                        info.version = it.versionCode
                        info.testConfig = it.updatePresentation
                        info.priority = it.updateStrategy?.code?.toInt() ?: 0
                        info.updateTime = startTimeMillis
                        info.online = isOnline(it.updateBrief)
                        // Existing rows keep their installed currentVersion unless
                        // isNeedUpdateCurrentVersion asks for it to be reset.
                        if (info.isNeedUpdateCurrentVersion()) info.currentVersion = ""
                    }
                    dao.insert(info)
                }
            }
            // Entries not refreshed by this query are stale and get removed
            dao.queryAll()?.forEach { info: WebAppInfo ->
                if (info.updateTime < startTimeMillis) dao.delete(info)
                else {
                    // Only rows refreshed in this pass reach here, and only those at or above
                    // PRIORITY_MAX with a new version download now.
                    if (info.priority >= WebAppInfo.PRIORITY_MAX && info.hasNewVersion()) {
                        download(info)
                    }
                }
            }

        }

    }


    fun download(appInfo: WebAppInfo) {
        Log.d("JtWebSandboxClient", "download start")
        val offlineFile = File(OfflineHelper.getOfflineFile(context), appInfo.appId)
        if (offlineFile.exists().not()) offlineFile.mkdir()
        // Test configuration is ignored in debug mode
        val testConfig: TestConfig? = if (JtWebSandboxClient.getInstance().config.isDebug) {
            null
        } else {
            appInfo.testInfo
        }
        val downloadUrl = if (testConfig?.enable == true) {
            appInfo.testInfo?.url
        } else {
            appInfo.downloadUrl
        }
        Log.d("JtWebSandboxClient", "downloadUrl : $downloadUrl")
        if (downloadUrl.isNullOrEmpty()) return
        // Test downloads add elapsedRealtime to the name so repeated test fetches differ; a normal
        // one with version 3 and URL ending pkg.zip becomes 3_pkg.zip, or _pkg.zip when version is
        // null.
        val file = if (testConfig?.enable == true) {
            File(
                offlineFile,
                "${appInfo.version ?: ""}_${SystemClock.elapsedRealtime()}_${File(downloadUrl).name}"
            )
        } else {
            File(offlineFile, "${appInfo.version ?: ""}_${File(downloadUrl).name}")
        }
        Log.d("JtWebSandboxClient", "target file : ${file.absolutePath}")

        DownloadManager.getInstance().download(context, downloadUrl, file.absolutePath,
            object : DownloadListener {
                override fun repeat() {
                }

                override fun complete() {
                    Log.d("JtWebSandboxClient", "download complete")
                    // The completion work runs back inside launchOnUI, so hashing, unzipping and
                    // the database write happen on IO with exceptions caught.
                    launchOnUI {
                        val expectedMd5 = appInfo.md5
                        // The hash is checked only for non-test downloads with a non-empty
                        // expected value; the comparison ignores case because md5Of returns
                        // lowercase hex.
                        if (testConfig?.enable != true && !expectedMd5.isNullOrEmpty() &&
                            !expectedMd5.equals(md5Of(file), ignoreCase = true)
                        ) {
                            Log.e("JtWebSandboxClient", "${appInfo.appId} md5 mismatch")
                            file.delete()
                            return@launchOnUI
                        }
                        val tmp = OfflineHelper.getTempFile(context, appInfo.appId)
                        // The temp directory is cleared first so files from an earlier unpack do
                        // not mix with the new package.
                        if (tmp.exists()) FileUtils.deleteDir(tmp)
                        if (tmp.mkdir()) FileUtils.unzip(file, tmp)
                        // When a current package already exists the new one goes to the NEW slot
                        // instead of replacing it; otherwise it becomes the current package
                        // directly.
                        if (OfflineHelper.getCurFile(context, appInfo.appId).exists()) {
                            FileUtils.rename(tmp, OfflineHelper.OFFLINE_PATH_NEW)
                        } else {
                            FileUtils.rename(tmp, OfflineHelper.OFFLINE_PATH_CUR)
                        }
                        file.delete()
                        // currentVersion is set only after the unpack and rename, so hasNewVersion
                        // stays true for this row if any earlier step threw.
                        appInfo.currentVersion = appInfo.version
                        dao.insert(appInfo)
                    }
                }

                override fun onFail(errorInfo: String?) {
                    // A failure is only logged; a later queryAppList pass will try again while the
                    // row still has a new version.
                    Log.e("JtWebSandboxClient", "${appInfo.appId} $errorInfo")
                }

                override fun onProgress(total: Long, progress: Long) {
                }
            })

    }

    /**
     * Only the exact strings "true" and "false" parse; null or any other text counts as offline.
     */
    private fun isOnline(updateBrief: String?): Boolean = updateBrief?.toBooleanStrictOrNull() ?: false

    /**
     * Reads in 8 KB chunks and formats each digest byte as two lowercase hex digits, giving 32
     * characters.
     */
    private fun md5Of(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The block runs on Dispatchers.IO, not the main thread, and any exception is logged, so a
     * failure never reaches the caller.
     */
    private fun launchOnUI(block: suspend CoroutineScope.() -> Unit) = viewModelScope.launch {
        withContext(Dispatchers.IO) {
            try {
                block.invoke(this)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("JtWebSandboxClient", e.message ?: "")
            }
        }
    }

    /**
     * A new Gson serializes the params to a JSON request body.
     */
    private fun map2RequestBody(params: Any) = Gson().toJson(params).toRequestBody("application/json".toMediaType())
}
