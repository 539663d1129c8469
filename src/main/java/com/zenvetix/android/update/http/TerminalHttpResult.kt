package com.zenvetix.android.update.http

import com.zenvetix.android.http.IBaseJtHttpResult

/**
 * The console API's reply envelope: {"code":200,"msg":"...","success":true,"data":...}.
 * Read as isSuccess()/data() (IBaseJtHttpResult) or as the properties .isSuccess/.data.
 */
class TerminalHttpResult<T> : IBaseJtHttpResult<T> {
    private var code: Int = 0
    private var msg: String? = null
    private var success: Boolean = false
    var data: T? = null

    @get:JvmName("successFlag")
    val isSuccess: Boolean
        get() = success

    override fun code(): Int = code

    override fun msg(): String? = msg

    override fun data(): T? = data

    override fun isSuccess(): Boolean = success

    /** A 401 reply: the app key / signature was refused. */
    override fun tokenInvalid(): Boolean = code == 401

    override fun toString(): String = "TerminalHttpResult(code=$code, msg=$msg, success=$success, data=$data)"
}
