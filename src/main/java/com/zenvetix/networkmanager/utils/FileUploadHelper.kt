/*
 * Moves files to and from HTTP URLs over one shared OkHttp client. upload sends a file as the body
 * of a PUT and turns common network failures and non-2xx replies into ApiException, so callers see
 * errors as exceptions. downLoadFile streams a GET response into a target file and instead reports
 * failures by logging them and returning null. Both calls block the calling thread, so they must
 * run off the Android main thread.
 */
package com.zenvetix.networkmanager.utils

import android.os.Build
import com.zenvetix.android.http.ApiException
import com.zenvetix.android.log.JTLog
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.buffer
import okio.sink
import okio.source
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException

object FileUploadHelper {
    private const val TAG = "FileUploadHelper"
    /**
     * Built on first access and reused by both methods; the 20-second connect, read and write
     * timeouts apply to every call.
     */
    private val ossClient by lazy {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
        return@lazy builder.build()
    }

    private val userAgent by lazy {
        "Android-${Build.BRAND} ${Build.MODEL}/app_out/1.4.1"
    }

    @Throws(IOException::class)
    fun upload(ossUrl: String, contentType: String?, file: File) {
        // A null content type falls back to a generic binary type, and the same string is also
        // sent as the Content-Type header.
        val type = contentType ?: "application/octet-stream"
        val mediaType = type.toMediaTypeOrNull()
        val requestBody = file.asRequestBody(mediaType)
        val request =
            Request.Builder().url(ossUrl).method("PUT", requestBody).addHeader(
                "Content-Type", type
            ).addHeader("userAgent", userAgent).build()
        // Only timeout, TLS and unknown-host failures are mapped to ApiException with code -1; any
        // other IOException from execute propagates as declared.
        val response = try {
            ossClient.newCall(request).execute()
        } catch (e: SocketTimeoutException) {
            throw ApiException(-1, "连接超时，请重试", "url:文件上传")
        } catch (e: SSLException) {
            throw ApiException(-1, "证书错误，请检查网络或系统时间", "url:文件上传")
        } catch (e: UnknownHostException) {
            throw ApiException(-1, "网络异常，请检查网络", "url:文件上传")
        }
        // use closes the response whether or not the status check throws; a non-2xx status becomes
        // ApiException carrying the HTTP code.
        response.use {
            if (!response.isSuccessful) {
                throw ApiException(response.code, "文件上传失败，请重试")
            }
        }
    }

    fun downLoadFile(url: String?, target: File): File? {
        if (url.isNullOrEmpty()) return null
        return try {
            val request = Request.Builder()
                .url(url)
                .build()
            val newCall = ossClient.newCall(request)
            val response = newCall.execute()
            val responseBody = response.body
            if (!response.isSuccessful) {
                response.close()
                throw IOException("HTTP ${response.code}")
            }
            if (target.exists()) {
                target.delete()
            }
            if (responseBody == null) {
                return null
            }
            val source: BufferedSource? = responseBody.byteStream()?.source()?.buffer()
            if (source == null) {
                return null
            }
            val sink: BufferedSink = target.sink().buffer()
            val buff = Buffer()
            val bufferSize: Long = 5000
            var byteCount: Long
            try {
                // read moves up to 5000 bytes into buff and returns the count, which also is
                // assigned to byteCount; exactly that many bytes are written, and -1 ends the loop
                // at end of stream.
                while (source.read(buff, bufferSize).also { byteCount = it } != -1L) {
                    sink.write(buff, byteCount)
                }
            } finally {
                sink.close()
                source.close()
            }
            return target
        } catch (throwable: Throwable) {
            JTLog.e(TAG, "文件下载失败：${throwable.message}")
            null
        }
    }
}
