/*
 * Answers every call with a failure built by BaseResp.fail() with no arguments, ignoring both the
 * context and the params it receives.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

/**
 * 向前端返回失败结果
 */
class H5ErrorChannel : BaseChannelApi() {

    override fun execute(
        context: Context,
        params: JSONObject?,
        callback: CompletionHandler<BaseResp>?
    ) {
        callback?.complete(BaseResp.fail())
    }
}
