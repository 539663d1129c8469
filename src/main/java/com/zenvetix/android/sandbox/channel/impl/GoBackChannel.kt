/*
 * Handles the back action from the load-error page through the WebView overload. It moves two
 * entries back in the history when it can, and otherwise closes the page.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import android.util.Log
import com.zenvetix.android.sandbox.bridge.BridgeWebView
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

/**
 * 错误页面返回
 */
class GoBackChannel: BaseChannelApi() {
    override fun execute(webView: BridgeWebView, params: JSONObject?, callback: CompletionHandler<BaseResp>?) {
        //返回2步，直接返回到加载失败页的前一个地址；无法返回时关闭当前页面
        if(webView.canGoBackOrForward(-2)){
            webView.goBackOrForward(-2)
            callback?.complete(BaseResp.success())
            Log.i("GoBackChannel", "错误页面回退2步")
        }else{
            Log.i("GoBackChannel", "错误页面关闭当前页面")
            val json = JSONObject()
            json.put("method", "FinishPageChannel")
            // Without two steps of history, it sends a new FinishPageChannel request through the
            // bridge handler and passes on the same callback, so that channel's result answers
            // this call.
            webView.jtBridgeHandler.jtH5CallNativeApi(json, callback)
        }
    }

    override fun execute(context: Context, params: JSONObject?, callback: CompletionHandler<BaseResp>?) {

    }
}
