/*
 * Immutable settings handed to JtWebSandboxClient.init. Offline package sync runs only when
 * terminalOptions is non-null. Offline pages are served only when isOnline is not true. The
 * interceptor and native API map default to null.
 */
package com.zenvetix.android.sandbox

import com.zenvetix.android.sandbox.channel.IChannelApi
import com.zenvetix.android.sandbox.channel.IChannelApiInterceptor
import com.zenvetix.android.update.bean.TerminalOptionsBean

data class SandboxConfig(
    /**
     * 调试模式
     */
    val isDebug: Boolean = false,

    /**
     * 环境模式
     */
    @EnvMode val envMode: Int = EnvMode.RELEASE,

    /**
     * 离线包配置
     */
    val terminalOptions: TerminalOptionsBean? = null,

    /**
     * 是否在线模式(默认为false, 即直接加载离线包)
     */
    val isOnline: Boolean? = false,

    /**
     * API拦截器 (可通过拦截器对内部API(块业务API)进行拦截返回自己想要的结果)
     */
    val nativeApiInterceptor: IChannelApiInterceptor? = null,

    /**
     * native API(外部应用提供的API)
     */
    val nativeApis: Map<String, IChannelApi>? = null,
)
