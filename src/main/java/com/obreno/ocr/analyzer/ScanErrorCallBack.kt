/*
 * Both methods default to no-ops, with onFailure forwarding to onLog.
 */
package com.obreno.ocr.analyzer

interface ScanErrorCallBack {
    fun onLog(throwable: Throwable?, msg: String?) {
    }

    fun onFailure(throwable: Throwable?, msg: String?) {
        onLog(throwable, msg)
    }
}
