package com.melnetec.dajiahao.jt_dajiahao_flutter.utils

/**
 * The AMap status of a fix, sent to Dart as JSON in the "startLocation" reply.
 */
data class AmapResult(
    val errorCode: Int,
    val errorInfo: String?,
    val locationDetail: String?,
    val locationType: Int,
    val deviceId: String?
)
