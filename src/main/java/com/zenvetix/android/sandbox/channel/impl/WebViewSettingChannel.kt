/*
 * Sets zoom support on the bridge WebView from the page's "supportZoom" flag, which defaults to
 * off when params or the key are missing.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import com.zenvetix.android.sandbox.bridge.BridgeWebView
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

class WebViewSettingChannel: BaseChannelApi() {
    override fun execute(webView: BridgeWebView, params: JSONObject?, callback: CompletionHandler<BaseResp>?) {
        val supportZoom = params?.optBoolean("supportZoom") ?: false
        val setting = webView.settings
        setting.setSupportZoom(supportZoom)
        // Built-in zoom controls are switched on for every call; whether zooming is possible
        // depends on the setSupportZoom value set above.
        setting.builtInZoomControls = true
        callback?.complete(BaseResp.success())
    }

    override fun execute(context: Context, params: JSONObject?, callback: CompletionHandler<BaseResp>?) {

    }
}
