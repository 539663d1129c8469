/*
 * Copies the page's "text" value to the system clipboard as a plain-text clip with no label.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

class CopyTextChannel: BaseChannelApi() {
    override fun execute(context: Context, params: JSONObject?, callback: CompletionHandler<BaseResp>?) {
        if(params != null && params.has("text")){
            val text = params.getString("text")
            // Because of the nullable cast, a missing clipboard service skips the copy silently,
            // yet the call below still reports success.
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            clipboardManager?.setPrimaryClip(ClipData.newPlainText(null, text))
            callback?.complete(BaseResp.success())
        }else{
            // Missing params and a missing "text" key both take this branch.
            callback?.complete(BaseResp.fail("params is error"))
        }
    }
}
