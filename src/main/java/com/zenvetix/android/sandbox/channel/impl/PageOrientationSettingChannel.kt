/*
 * Switches the hosting Activity between free orientation and fixed landscape, as the page
 * requests.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

/**
 * 页面横竖屏切换
 */
class PageOrientationSettingChannel: BaseChannelApi() {
    override fun execute(
        context: Context,
        params: JSONObject?,
        callback: CompletionHandler<BaseResp>?
    ) {
        // Orientation can only be set on an Activity, so any other context fails before params are
        // read.
        if(context !is Activity){
            callback?.complete(BaseResp.fail("context not is Activity"))
            return
        }

        // Without an "isVertical" key nothing changes, but the call still succeeds. A value of
        // true releases the lock to SCREEN_ORIENTATION_UNSPECIFIED; false, or any value optBoolean
        // cannot read as true, forces landscape.
        if(params != null && params.has("isVertical")){
            val isVertical = params.optBoolean("isVertical")
            if(isVertical){
                context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else{
                context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }
        callback?.complete(BaseResp.success())
    }
}
