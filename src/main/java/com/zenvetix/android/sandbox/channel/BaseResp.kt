/*
 * Response handed back to JavaScript: a code of IChannelApi.SUCCESS (0) or FAIL (-1), a message,
 * and optional data.
 */
package com.zenvetix.android.sandbox.channel

import com.google.gson.Gson

data class BaseResp(
    val code: Int, val message: String = "",
    val data: Any? = null,
) {
    /**
     * Serialises to JSON with Gson. For example, success() gives {"code":0,"message":"success"},
     * because Gson skips the null data field by default.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }

    companion object {

        fun success(data: Any? = null): BaseResp {
            return BaseResp(code = IChannelApi.SUCCESS, message = "success", data = data)
        }

        fun fail(message: String = "fail", data: Any? = null): BaseResp {
            return BaseResp(code = IChannelApi.FAIL, message = message, data = data)
        }
    }
}
