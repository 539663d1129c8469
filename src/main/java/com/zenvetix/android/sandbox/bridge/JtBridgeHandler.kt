/*
 * Receives JavaScript calls from the bridge WebView and runs them on the main thread. It reads the
 * "method" and optional "data" fields from the request JSON. A configured interceptor gets the
 * first chance to handle the call. Otherwise the call goes to a channel API, looked up first in
 * the configured nativeApis map and then in the ServiceLoader-discovered map. Missing requests,
 * unknown channels and thrown errors are all answered through the completion handler with a
 * BaseResp.fail.
 */
package com.zenvetix.android.sandbox.bridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import com.zenvetix.android.sandbox.JtWebSandboxClient
import com.zenvetix.android.sandbox.channel.BaseResp
import com.zenvetix.android.sandbox.channel.IChannelApi
import org.json.JSONObject
import java.util.ServiceLoader

class JtBridgeHandler(private val bridgeWebView: BridgeWebView) {

    val context: Context = bridgeWebView.context

    val handler = Handler(Looper.getMainLooper())

    private val apis: MutableMap<String, IChannelApi> = mutableMapOf()

    init {

        // Each later put overwrites an earlier one under the same channel. Reversing the list
        // means the provider ServiceLoader lists first wins when two share a channel name.
        ServiceLoader.load(IChannelApi::class.java).toList()
            .reversed().forEach {
                Log.i("JtBridgeHandler", "注册：${it.channel()}")
                apis[it.channel()] = it
            }
    }

    @JavascriptInterface
    fun jtH5CallNativeApi(request: Any?, completionHandler: CompletionHandler<BaseResp>?) {
        // A null request is answered at once on the calling thread, before anything is posted to
        // the main looper.
        if (request == null) {
            completionHandler?.complete(BaseResp.fail("params is error"))
            return
        }
        handler.post {
            try {
                // A non-JSONObject request throws ClassCastException, and a missing "method" makes
                // getString throw. Both land in the catch below and come back as a fail response.
                val json = request as JSONObject
                val channel = json.getString("method")
                val data = if (json.has("data")) json.getJSONObject("data") else null

                // Only an exact true return stops here. A null interceptor, or a false return,
                // falls through to the channel lookup.
                if (JtWebSandboxClient.getInstance().config.nativeApiInterceptor?.process(
                        context,
                        channel,
                        data,
                        json.toString(), completionHandler
                    ) == true
                ) return@post

                // The configured map takes precedence, so it can replace a
                // ServiceLoader-registered API with the same channel name.
                val api =
                    JtWebSandboxClient.getInstance().config.nativeApis?.get(channel)
                        ?: apis[channel]
                if (api == null) {
                    Log.i("JtBridgeHandler", "native not find channel")
                    completionHandler?.complete(BaseResp.fail("native not find channel"))
                    return@post
                }
                api.execute(bridgeWebView, data, completionHandler)
            } catch (e: Throwable) {
                e.printStackTrace()
                // A throwable with a null message yields a fail response with an empty message.
                completionHandler?.complete(BaseResp.fail(e.message ?: ""))
            }
        }
    }
}
