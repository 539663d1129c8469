/*
 * Message in the form {"method", "data"} for JavaScript. backChannel builds the page-back message,
 * whose null data Gson leaves out.
 */
package com.zenvetix.android.sandbox.channel

import com.google.gson.Gson

data class JsRequest(val method: String, val data: Any? = null) {

    companion object {
        private const val BACK_CHANNEL = "BackChannel"           //页面返回
        fun backChannel(): String = Gson().toJson(JsRequest(method = BACK_CHANNEL))
    }

}
