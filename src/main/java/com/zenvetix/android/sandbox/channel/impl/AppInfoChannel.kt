/*
 * Answers a bridge call with a map describing the device and the host app: platform, model, brand,
 * SDK level, and the app's version name and code. The map is built on first access through the
 * lazy delegate, and every later call returns that same instance.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import com.zenvetix.android.sandbox.JtWebSandboxClient
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

class AppInfoChannel: BaseChannelApi() {

    /**
     * Reads the package info for the client context's own package; if the lookup throws, the
     * version fields stay null and the call still succeeds.
     */
    private val appInfoLazy = lazy {
        val context = JtWebSandboxClient.getInstance().context
        val packageManager = context.packageManager
        var packInfo: PackageInfo? = null
        try {
            packInfo = packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        hashMapOf<String, Any?>().apply {
            put("platform", "android")
            put("device_model", Build.MODEL)
            put("device_brand", Build.BRAND)
            put("system_version", Build.VERSION.SDK_INT)
            put("app_version_name", packInfo?.versionName)
            put("app_version_code", packInfo?.versionCode)
        }
    }

    private fun getAppInfo(): HashMap<String, Any?> {
        return appInfoLazy.value
    }

    override fun execute(context: Context, params: JSONObject?, callback: CompletionHandler<BaseResp>?) {
        callback?.complete(BaseResp.success(getAppInfo()))
    }
}
