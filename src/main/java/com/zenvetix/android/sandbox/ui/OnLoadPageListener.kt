/*
 * Callbacks JtWebView gives JtWebViewClient for page start, finish and load errors.
 */
package com.zenvetix.android.sandbox.ui

interface OnLoadPageListener {

    fun onPageStarted()

    fun onPageFinished()

    /**
     * webview 客户端的加载错误
     */
    fun onPageLoadError(errorCode: Int?, failingUrl: String?)

}
