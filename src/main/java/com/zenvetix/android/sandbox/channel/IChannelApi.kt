/*
 * Contract for a native API that JavaScript reaches by channel name. The bridge always calls the
 * WebView overload, and BaseChannelApi forwards that to the context overload.
 */
package com.zenvetix.android.sandbox.channel

import android.content.Context
import com.zenvetix.android.sandbox.bridge.BridgeWebView
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import org.json.JSONException
import org.json.JSONObject

interface IChannelApi {
    companion object {
        const val SUCCESS = 0
        const val FAIL = -1
    }

    /**
     * Must equal the "method" field sent from JavaScript, since the bridge looks APIs up by this
     * string.
     */
    fun channel(): String

    /**
     * 做一些具体操作，形成闭环，如果需要页面内容，通过下面【fun execute(webView: BridgeWebView, params: JSONObject?,
     * callback: CompletionHandler<BaseResp>?)】
     */
    @Throws(JSONException::class)
    fun execute(context: Context, params: JSONObject?, callback: CompletionHandler<BaseResp>?)

    /**
     * 获取webView，重写可直接调用，js调用native情况使用，如果需要一些操作必须基于webView，用这个方法，比获取当前页面的webViewClient
     */
    @Throws(JSONException::class)
    fun execute(webView: BridgeWebView, params: JSONObject?, callback: CompletionHandler<BaseResp>?)
}
