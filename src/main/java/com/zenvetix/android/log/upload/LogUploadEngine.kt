/*
 * Uploads log files to the log server. upload resolves the URL on the calling thread, then hands
 * the request to a single worker thread, so uploads run one after another in call order. post
 * writes a multipart body of the public fields and a decode flag, followed by every file. It
 * treats the upload as failed unless both the HTTP status and the JSON code are 200. The outcome
 * is logged, and shown as a toast when asked and JTLog has an application.
 */
package com.zenvetix.android.log.upload

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.zenvetix.android.log.JTLog
import com.zenvetix.android.log.LogPublicField
import org.json.JSONObject
import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Sends log files, one multipart POST to "<host>log/upload" with the public fields, on its own
 * thread. The host is the log server of JTLog's env and country, or the back-end that the setting
 * "jt.backend.url" names. The server answers {"code":200,...} when it has kept the files.
 */
class LogUploadEngine {

    /**
     * One daemon thread: queued uploads never overlap, and a pending upload does not keep the
     * process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "log-upload").apply { isDaemon = true } }

    fun upload(file: File, publicField: LogPublicField, isShowTips: Boolean, isDecodeLog: Boolean) {
        upload(listOf(file), publicField, isShowTips, isDecodeLog)
    }

    fun upload(files: List<File>, publicField: LogPublicField, isShowTips: Boolean, isDecodeLog: Boolean) {
        // Resolved before queuing, so the property or the env and country in force at call time
        // decide the host.
        val url = (System.getProperty("jt.backend.url") ?: JTLog.getCountryHost().host(JTLog.getEnv())) + "log/upload"
        executor.execute {
            val tip = try {
                val msg = post(url, files, publicField, isDecodeLog)
                Log.d(TAG, "uploaded ${files.map { it.name }}: $msg")
                "日志上传成功"
            } catch (e: Exception) {
                Log.e(TAG, "upload to $url failed: $e")
                "日志上传失败：${e.message}"
            }
            val app = JTLog.application
            if (isShowTips && app != null) {
                // Toasts must be shown from the main looper, so the tip is posted there from the
                // upload thread.
                Handler(Looper.getMainLooper()).post { Toast.makeText(app, tip, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun post(url: String, files: List<File>, publicField: LogPublicField, isDecodeLog: Boolean): String {
        // A random boundary, with the dashes of the UUID removed, is unlikely to appear inside the
        // file bytes.
        val boundary = "----jtlog" + UUID.randomUUID().toString().replace("-", "")
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Closing the stream ends the request body before responseCode is read below.
        DataOutputStream(conn.outputStream).use { out ->
            val fields = linkedMapOf(
                "app_key" to publicField.app_key,
                "device_id" to publicField.device_id,
                "app_version" to publicField.app_version,
                "decode" to if (isDecodeLog) "1" else "0"
            )
            fields.forEach { (name, value) ->
                out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
            }
            files.forEach { file ->
                out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n" +
                        "Content-Type: application/octet-stream\r\n\r\n").toByteArray())
                file.inputStream().use { it.copyTo(out) }
                out.write("\r\n".toByteArray())
            }
            out.write("--$boundary--\r\n".toByteArray())
        }
        val status = conn.responseCode
        // Statuses of 400 and up carry their body on errorStream. A null stream gives empty text.
        val body = (if (status < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes().decodeToString() } ?: ""
        conn.disconnect()
        // Any status but 200 fails, e.g. 201 or 500, with the status and body as the message. A
        // non-JSON body makes JSONObject throw, which upload also reports as a failure.
        if (status != 200) throw IllegalStateException("HTTP $status $body")
        val json = JSONObject(body)
        if (json.optInt("code") != 200) throw IllegalStateException(json.optString("msg"))
        return json.optString("msg")
    }

    companion object {
        private const val TAG = "LogUploadEngine"
    }
}
