/*
 * Handles a sandbox bridge call that opens a page through JtWebSandboxClient, then reports success
 * or failure through the optional callback.
 */
package com.zenvetix.web.sandbox.channel.impl

import android.content.Context

import com.zenvetix.android.sandbox.JtWebSandboxClient
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp

import org.json.JSONObject

class OpenH5PageChannel : BaseChannelApi() {
    override fun execute(context: Context, params: JSONObject?, callback: CompletionHandler<BaseResp>?) {
        // Only "url" is required; if params is null or lacks it, nothing is opened and the fail
        // response is sent.
        if(params != null && params.has("url")) {
            val url = params.getString("url")
            // A missing appId or requestCode is passed to open as null; org.json getInt throws for
            // a non-numeric requestCode.
            val appId = if(params.has("appId")) params.getString("appId") else null
            val requestCode = if(params.has("requestCode")) params.getInt("requestCode") else null
            JtWebSandboxClient.getInstance().open(context,url,appId,requestCode)
            // Success is reported as soon as open returns.
            callback?.complete(BaseResp.success())
        } else {
            callback?.complete(BaseResp.fail("params is error"))
        }
    }

}
