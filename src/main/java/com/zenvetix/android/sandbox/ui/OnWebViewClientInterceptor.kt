package com.zenvetix.android.sandbox.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView

interface OnWebViewClientInterceptor {

    /**
     * Give the host application a chance to take control when a URL
     * is about to be loaded in the current WebView.
     */
    fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean

}
