/*
 * Handles reload from the load-error page by stepping one entry back in the WebView history, which
 * returns to the page whose load failed.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import android.util.Log
import com.zenvetix.android.sandbox.bridge.BridgeWebView
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

class ReloadChannel: BaseChannelApi() {

    override fun execute(webView: BridgeWebView, params: JSONObject?, callback: CompletionHandler<BaseResp>?) {
        if(webView.canGoBack()){
            //返回1步，回到上次加载失败的页面
            webView.goBack()
            Log.i("ReloadChannel", "回退1次，代表上次加载失败的页面")
        }else{
            Log.i("ReloadChannel", "回退不了")
        }
        // Success is reported even when there is no history to go back to; that case is only
        // logged.
        callback?.complete(BaseResp.success())
    }

    override fun execute(context: Context, params: JSONObject?, callback: CompletionHandler<BaseResp>?) {

    }
}
