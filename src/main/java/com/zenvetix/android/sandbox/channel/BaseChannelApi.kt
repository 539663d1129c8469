/*
 * Base for channel APIs: the channel name defaults to the class's simple name. The WebView
 * overload just passes the WebView's context, so subclasses only implement the context-based
 * execute.
 */
package com.zenvetix.android.sandbox.channel

import com.zenvetix.android.sandbox.bridge.BridgeWebView
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import org.json.JSONException
import org.json.JSONObject

/**
 * 定义JS11再调用native的api
 */
abstract class BaseChannelApi : IChannelApi {

    /**
     * The bridge uses this name as its lookup key, so renaming a subclass changes the method
     * string JavaScript must send.
     */
    override fun channel(): String {
        return javaClass.simpleName
    }

    @Throws(JSONException::class)
    override fun execute(
        webView: BridgeWebView,
        params: JSONObject?,
        callback: CompletionHandler<BaseResp>?
    ) {
        val context = webView.getContext()
        execute(context = context, params = params, callback = callback)
    }
}
