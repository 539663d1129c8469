/*
 * Adds the signing headers to each request in the chain. It reads the key and sign key from
 * TerminalConsoleManager at every call, so a changed key applies to the next request.
 */
package com.zenvetix.android.update.http

import com.zenvetix.android.update.TerminalConsoleManager
import okhttp3.Interceptor
import okhttp3.Response
import java.security.MessageDigest

/**
 * Signs every console request: headers appKey, timestamp and sign = MD5(appKey + timestamp + secret).
 */
class TerminalHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val manager = TerminalConsoleManager.instance
        val appKey = manager.getAppKey()
        val timestamp = System.currentTimeMillis().toString()
        // "%02x" prints each byte as two lowercase hex digits, with negative bytes shown unsigned
        // (-1 becomes "ff"), so the sign is always 32 characters.
        val sign = MessageDigest.getInstance("MD5")
            .digest((appKey + timestamp + manager.getSignKey()).toByteArray())
            .joinToString("") { "%02x".format(it) }
        // header() replaces any earlier value with the same name rather than adding a second one.
        val request = chain.request().newBuilder()
            .header("appKey", appKey)
            .header("timestamp", timestamp)
            .header("sign", sign)
            .build()
        return chain.proceed(request)
    }
}
