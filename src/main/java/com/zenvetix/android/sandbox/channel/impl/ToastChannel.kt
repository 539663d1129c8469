/*
 * Shows the page's "message" value as a short Toast and reports success. Without params or the
 * key, the call fails with "params is error" and nothing is shown.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import android.widget.Toast
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

/**
 * H5使用吐司
 */
class ToastChannel: BaseChannelApi() {
    override fun execute(
        context: Context,
        params: JSONObject?,
        callback: CompletionHandler<BaseResp>?
    ) {
        if(params != null && params.has("message")){
            val message = params.getString("message")
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            callback?.complete(BaseResp.success())
        }else{
            callback?.complete(BaseResp.fail("params is error"))
        }
    }
}
