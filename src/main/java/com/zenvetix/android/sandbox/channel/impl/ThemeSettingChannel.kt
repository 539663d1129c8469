/*
 * Applies a theme request from the page to JtWebActivity: full-screen mode, dark font, and a
 * navigation bar colour chosen from a fixed table.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import com.zenvetix.android.sandbox.R
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import com.zenvetix.android.sandbox.ui.JtWebActivity
import org.json.JSONObject

/**
 * 主题设置
 */
class ThemeSettingChannel: BaseChannelApi() {

    /**
     * Maps the three supported lowercase hex strings to colour resources; the lookup lowercases
     * the requested value first, so "#FFFFFF" also matches.
     */
    private val navigationBarColors = mutableMapOf(
        "#ffffff" to R.color.navigation_white,
        "#000000" to R.color.navigation_black,
        "#f5f5f5" to R.color.navigation_f5f5f5
    )

    override fun execute(context: Context, params: JSONObject?, callback: CompletionHandler<BaseResp>?) {
        if(params != null) {
            // Missing flags default to false and a missing colour defaults to "#ffffff";
            // getBoolean throws JSONException when a key is present but cannot be read as a
            // boolean.
            val isFullScreen = if (params.has("isFullScreen")) {
                params.getBoolean("isFullScreen")
            } else {
                false
            }
            val isDarkFont = if (params.has("isDarkFont")) {
                params.getBoolean("isDarkFont")
            } else {
                false
            }
            val navigationBarColor = if (params.has("navigationBarColor")) {
                params.getString("navigationBarColor")
            } else {
                "#ffffff"
            }

            val navigationBarColorRes = navigationBarColors[navigationBarColor.lowercase()]

            if(context is JtWebActivity){
                // An unlisted colour such as "#ff0000" falls back to R.color.navigation_white. A
                // context that is not a JtWebActivity still reports success without changing
                // anything.
                context.setTheme(isFullScreen, isDarkFont, navigationBarColorRes ?: R.color.navigation_white)
            }
            callback?.complete(BaseResp.success())
        }else{
            callback?.complete(BaseResp.fail("params is error"))
        }
    }
}
