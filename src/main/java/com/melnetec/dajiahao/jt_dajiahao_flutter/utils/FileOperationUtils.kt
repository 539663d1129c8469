package com.melnetec.dajiahao.jt_dajiahao_flutter.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

object FileOperationUtils {
    /**
     * Fetches the file at url into the cache (as name, or the url's last segment) off the main
     * thread, then offers it to a viewer app through the FileProvider, with the MIME type of its
     * extension. Failures are shown as a toast.
     */
    fun openFile(activity: Activity, name: String, url: String) {
        val fileName = name.ifEmpty { url.substringAfterLast('/').substringBefore('?') }
        thread {
            val file = File(File(activity.cacheDir, "open_file"), fileName)
            val error = runCatching {
                file.parentFile?.mkdirs()
                URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            }.exceptionOrNull()
            activity.runOnUiThread {
                if (error != null) {
                    println("pxt openFile $url: $error")
                    Toast.makeText(activity, "文件下载失败", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, FileContentTypeUtils.getContentType(fileName).ifEmpty { "*/*" })
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
