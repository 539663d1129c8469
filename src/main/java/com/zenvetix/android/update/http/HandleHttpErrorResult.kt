/*
 * Turns a caught Throwable into a failed HTTP result, so callers can read a code and a message
 * instead of handling the exception.
 */
package com.zenvetix.android.update.http

import com.zenvetix.android.http.IBaseJtHttpResult
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONException

/**
 * http异常情况处理
 */
class HandleHttpErrorResult internal constructor(private val e: Throwable) : IBaseJtHttpResult<Nothing> {

    /**
     * The four recognised exception types map to codes -1 to -4, and every other exception gets
     * -1001.
     */
    override fun code(): Int = when (e) {
        is SocketTimeoutException -> -1
        is JSONException -> -2
        is SSLException -> -3
        is UnknownHostException -> -4
        else -> -1001
    }

    /**
     * For exceptions that are not recognised, the exception's own message is returned, and it may
     * be null.
     */
    override fun msg(): String? = when (e) {
        is SocketTimeoutException -> "Time out"
        is JSONException -> "Json error"
        is SSLException -> "SSL error"
        is UnknownHostException -> "Network error,UnknownHost"
        else -> e.message
    }

    override fun data(): Nothing? = null

    /**
     * This is a constant false with no data, so success filters always discard it.
     */
    override fun isSuccess(): Boolean = false

    override fun tokenInvalid(): Boolean = false

}
