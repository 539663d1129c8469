/*
 * Carries a consultative read record. Name, read time, code and operation type are required, and
 * deviceModel defaults to Build.BRAND and Build.MODEL joined by an underscore.
 */
package com.zenvetix.android.update.bean

import android.os.Build

data class ConsultativeRecordReq(
    var consultativeName: String,
    var consultativeReadTime: String,
    var consultativeCode: String,
    var operationType: String,
    var version: String? = null,
    var deviceId: String? = null,
    var deviceModel: String? = Build.BRAND + "_" + Build.MODEL,
    var popUpsAgree: Boolean? = null //PUP查看记录是否接受
)
