/*
 * Builds Retrofit service proxies over a per-call OkHttp client and lazily keeps one Api instance
 * for the driver back-end. Each request passes through two interceptors in order: first an
 * optional host rewrite from the jt.backend.url system property plus a fixed set of device
 * headers, then body-level logging. The header map is filled once, when the object first
 * initializes, and every client built by get shares it.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.retrofit

import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.webkit.URLUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.App
import com.melnetec.dajiahao.jt_dajiahao_flutter.BuildConfig
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.U
import java.io.IOException
import java.net.URLDecoder
import java.nio.charset.Charset
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitFormNetwork {
    /**
     * JvmName keeps this getter from clashing with getApiManager below on the JVM; the instance is
     * built on first access with 5-second timeouts, and flavors containing "pro" get the
     * production host.
     */
    @get:JvmName("lazyApiManager")
    private val apiManager: Api by lazy {
        //这里区分环境
        get(if (BuildConfig.FLAVOR.contains("pro")) "https://driver-app.example" else "https://demo-driver-app.example",
            Api::class.java, 5)
    }

    fun getApiManager(): Api {
        return apiManager
    }

    private val headers = HashMap<String, String>().apply {
        put("Platform", "Android")
        // The same device id is sent under two header names.
        put("deviceNo", U.generateUniqueDeviceId(App.instance))
        put("Device-ID", U.generateUniqueDeviceId(App.instance))
        put("Device-Model", Build.MODEL)
        put("Device-Version", "${Build.VERSION.SDK_INT}")
        put("APP-Version", BuildConfig.VERSION_NAME)
        put("langType", "CN")
        put("Content-Type", "application/json")
    }

    fun getHeaders() = headers

    /**
     *
     * @param url base url
     * @param clazz Class
     * @param timeout 超时时间 s
     * @return clazz
     */
    fun <T> get(url: String, clazz: Class<T>, timeout: Int): T {
        val okHttpClient = OkHttpClient
            .Builder()
            .connectTimeout(timeout.toLong(), TimeUnit.SECONDS)
            .writeTimeout(timeout.toLong(), TimeUnit.SECONDS)
            .readTimeout(timeout.toLong(), TimeUnit.SECONDS)
            .addInterceptor {
                // The setting jt.backend.url sends every call (the driver back-end and AMap's REST) there.
                val original = it.request().let { r ->
                    val backEnd = System.getProperty("jt.backend.url")?.toHttpUrl() ?: return@let r
                    r.newBuilder().url(r.url.newBuilder().scheme(backEnd.scheme).host(backEnd.host).port(backEnd.port).build()).build()
                }
                val request: Request
                try {
                    val builder = original.newBuilder()
                    // addHeader appends, so a header already on the request, such as Content-Type,
                    // ends up with two values.
                    for (entry in headers.entries) {
                        builder.addHeader(
                            entry.key,
                            if (TextUtils.isEmpty(entry.value)) "" else entry.value
                        )
                    }
                    request = builder.build()
                    it.proceed(request)
                } catch (e: Exception) {
                    // Any failure, including one from proceed, surfaces to the caller as an
                    // IOException.
                    throw IOException(e)
                }
            }
            .addInterceptor(HttpLoggingInterceptor {
                // Added after the header interceptor, so it logs the final headers and full bodies
                // at error level.
                Log.e("Network", it)
            }.setLevel(HttpLoggingInterceptor.Level.BODY))
            .build()

        val callAdapterFactory: CallAdapter.Factory = RxJavaCallAdapterFactory.create()
        // A valid URL passes through unchanged; anything else is read as Base64, decoded with the
        // platform charset, then URL-decoded.
        var uUrl =
            if (URLUtil.isValidUrl(url)) url else
                URLDecoder.decode(String(Base64.decode(url, Base64.DEFAULT), Charset.defaultCharset()))

        val retrofit = Retrofit.Builder()
            .baseUrl(uUrl)
            .client(okHttpClient)
            .addCallAdapterFactory(callAdapterFactory)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        // Each call builds a new client and Retrofit instance; only apiManager is cached.
        return retrofit.create(clazz)
    }

}
