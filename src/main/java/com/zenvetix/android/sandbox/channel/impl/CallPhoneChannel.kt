/*
 * Opens the system dialer with the "phone" value sent by the page, and reports success once the
 * activity has started.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

/**
 * H5拨打电话
 */
class CallPhoneChannel: BaseChannelApi() {
    override fun execute(
        context: Context,
        params: JSONObject?,
        callback: CompletionHandler<BaseResp>?
    ) {
        if(params != null && params.has("phone")){
            val phone = params.getString("phone")
            try {
                // The number goes into a tel: URI exactly as received; ACTION_DIAL only fills in
                // the dialer, so the user still has to press call.
                val uri = "tel:$phone"
                val intent = Intent().apply {
                    action = Intent.ACTION_DIAL
                    data = Uri.parse(uri)
                }
                context.startActivity(intent)
                callback?.complete(BaseResp.success())
            }catch (e: Exception){
                callback?.complete(BaseResp.fail(e.message.orEmpty()))
            }
        }else{
            callback?.complete(BaseResp.fail("params is error"))
        }
    }
}
