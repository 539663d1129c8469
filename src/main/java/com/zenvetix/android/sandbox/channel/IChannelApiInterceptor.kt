/*
 * Hook that sees every bridge call before the channel lookup. Returning true means the call was
 * handled, and no channel API runs. The default WebView overload simply forwards the WebView's
 * context.
 */
package com.zenvetix.android.sandbox.channel

import android.content.Context
import com.zenvetix.android.sandbox.bridge.BridgeWebView
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import org.json.JSONObject

interface IChannelApiInterceptor {

    /**
     * In the bridge, extraJson carries the whole request JSON as a string, including "method" and
     * "data".
     */
    fun process(
        context: Context,
        method: String?,
        params: JSONObject?,
        extraJson: String?,
        callback: CompletionHandler<BaseResp>?
    ):Boolean

    fun process(
        webView: BridgeWebView,
        method: String?,
        params: JSONObject?,
        extraJson: String?,
        callback: CompletionHandler<BaseResp>?
    ):Boolean {
        return process(webView.getContext(), method, params, extraJson, callback)
    }
}
