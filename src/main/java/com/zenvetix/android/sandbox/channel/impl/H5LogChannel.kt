/*
 * Writes a message from the page to JTLog at info level, taking the text from the "log" key.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import com.zenvetix.android.log.JTLog
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

/**
 * H5的日志写入
 */
class H5LogChannel: BaseChannelApi() {
    override fun execute(
        context: Context,
        params: JSONObject?,
        callback: CompletionHandler<BaseResp>?
    ) {
        if(params != null && params.has("log")){
            val log = params.getString("log")
            // The tag defaults to "H5Log" when the page sends none. A call without "log" fails
            // with "params is error" and writes nothing.
            val tag = if(params.has("tag")){
                params.getString("tag")
            }else{
                "H5Log"
            }
            JTLog.i(tag, log)
            callback?.complete(BaseResp.success())
        }else{
            callback?.complete(BaseResp.fail("params is error"))
        }
    }
}
