/*
 * Applies per-call timeouts declared on Retrofit service methods. For each request it looks for a
 * TIMEOUT annotation on the invoked method; an enabled one sets the connect, read and write
 * timeouts, in milliseconds, for this call only, and otherwise the client's own timeouts apply.
 */
package com.zenvetix.android.http.timeout

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Invocation
import java.util.concurrent.TimeUnit

class TimeoutInterceptor(val context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Only requests built by Retrofit carry an Invocation tag; any other request gets null
        // here and proceeds unchanged.
        val invocation = request.tag(Invocation::class.java)
        val method = invocation?.method()
        val timeOut = method?.getAnnotation(TIMEOUT::class.java)
        return if (timeOut != null && timeOut.isEnable) {
            chain.withConnectTimeout(timeOut.connectTimeout, TimeUnit.MILLISECONDS)
                .withReadTimeout(timeOut.readTimeout, TimeUnit.MILLISECONDS)
                .withWriteTimeout(timeOut.writeTimeout, TimeUnit.MILLISECONDS).proceed(request)
        } else {
            chain.proceed(request)
        }
    }
}
