package com.melnetec.dajiahao.jt_dajiahao_flutter.retrofit

/**
 * The driver back-end's reply envelope.
 */
data class HttpResult<T>(
    val code: Int,
    val msg: String?,
    val data: T?
)
