/*
 * Closes the hosting page when the call arrives with an Activity context; params are ignored.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.app.Activity
import android.content.Context
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

/**
 * H5关闭页面
 */
class FinishPageChannel: BaseChannelApi() {
    override fun execute(
        context: Context,
        params: JSONObject?,
        callback: CompletionHandler<BaseResp>?
    ) {
        if(context is Activity) {
            context.finish()
        }
        // Success is reported whether or not anything was finished, so a non-Activity context
        // never produces an error.
        callback?.complete(BaseResp.success())
    }
}
