package com.zenvetix.android.sandbox.ui

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The sandbox's WebViewClient: tells the listener when a page starts, finishes or fails to load
 * (main frame only), and passes each call on to the client set with setWebViewClient. URL loading
 * asks the web view's onWebViewClientInterceptor first; the client is asked when it does not take it.
 */
class JtWebViewClient(private val listener: OnLoadPageListener) : WebViewClient() {

    private var client: WebViewClient? = null

    fun setWebViewClient(client: WebViewClient) {
        this.client = client
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        listener.onPageStarted()
        client?.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        listener.onPageFinished()
        client?.onPageFinished(view, url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame == true) {
            listener.onPageLoadError(error?.errorCode, request.url?.toString())
        }
        client?.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        client?.onReceivedHttpError(view, request, errorResponse)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return (view as? JtWebView)?.onWebViewClientInterceptor?.shouldOverrideUrlLoading(view, request) == true
                || client?.shouldOverrideUrlLoading(view, request) ?: false
    }
}
