/*
 * Routes interceptor calls by method name. Names in mustImplChannels go to the abstract
 * mustImplProcess, and every other name goes to mayImplProcess. By default mayImplProcess returns
 * false, which lets the bridge continue to its registered channel APIs.
 */
package com.zenvetix.android.sandbox.channel

import android.content.Context
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import org.json.JSONObject

/**
 * 处理每个factory里面的自定义实现channel，比如处理登录信息、处理打开新的页面等
 */
abstract class DefaultChannelApiInterceptor : IChannelApiInterceptor {

    open val implChannels: List<String> =
        mutableListOf("UserTokenChannel", "UserInfoChannel", "OpenNativePageChannel")

    /**
     * Defaults to implChannels, so overriding implChannels alone also changes which methods are
     * routed to mustImplProcess.
     */
    open val mustImplChannels: List<String>
        get() {
            return implChannels
        }

    override fun process(
        context: Context,
        method: String?,
        params: JSONObject?,
        extraJson: String?,
        callback: CompletionHandler<BaseResp>?
    ): Boolean {
        // A null method is never in the list, so it always takes the mayImplProcess branch.
        return if (mustImplChannels.contains(method)) {
            mustImplProcess(context, method, params, extraJson, callback)
        } else {
            mayImplProcess(context, method, params, extraJson, callback)
        }
    }

    open fun mayImplProcess(
        context: Context,
        method: String?,
        params: JSONObject?,
        extraJson: String?,
        callback: CompletionHandler<BaseResp>?
    ): Boolean {
        // False tells the bridge the call was not handled.
        return false
    }

    /**
     * Returning true makes the bridge stop, so the implementation then owns completing the
     * callback.
     */
    abstract fun mustImplProcess(
        context: Context,
        method: String?,
        params: JSONObject?,
        extraJson: String?,
        callback: CompletionHandler<BaseResp>?
    ): Boolean

}
