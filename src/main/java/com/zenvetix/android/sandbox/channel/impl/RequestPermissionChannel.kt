/*
 * Always answers with a failure whose message says to supply your own RequestPermissionChannel; no
 * permission is requested here.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

class RequestPermissionChannel:BaseChannelApi() {
    override fun execute(context: Context, params: JSONObject?, callback: CompletionHandler<BaseResp>?) {
        callback?.complete(BaseResp.fail("you must diy your RequestPermissionChannel"))
    }
}
