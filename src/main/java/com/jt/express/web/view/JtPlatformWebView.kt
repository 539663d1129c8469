/*
 * Embeds the sandbox web container as a Flutter platform view. Each view gets its own channel
 * named after its view id. The view is set up once from the creation params (progress colour, user
 * agent suffix, URL and appId) and then answers back-press and page-call requests from Flutter.
 * dispose detaches the channel and destroys the web view.
 */
package com.jt.express.web.view

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import com.zenvetix.android.sandbox.databinding.ActivityJtWebContainerBinding
import com.jt.express.web.base.Cons
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class JtPlatformWebView(
    binaryMessenger: BinaryMessenger,
    context: Context,
    viewId: Int?,
    params: Map<String, Any?>?
) : PlatformView, MethodChannel.MethodCallHandler {

    private val methodChannel: MethodChannel
    private val binding: ActivityJtWebContainerBinding

    init {
        binding = ActivityJtWebContainerBinding.inflate(LayoutInflater.from(context))
        // View id 3 gives "JtWebView_3", so Flutter must use the matching name; a null id gives
        // "JtWebView_null".
        methodChannel = MethodChannel(binaryMessenger, "JtWebView_${viewId}")
        methodChannel.setMethodCallHandler(this)
        // With null params, nothing is loaded and the progress bar is not attached.
        if (params != null) {
            val progressColor = params.get("progressColor");
            // Only text beginning with "#", such as "#FF0000", changes the colour.
            if (progressColor != null
                && !progressColor.toString().isNullOrBlank()
                && progressColor.toString().startsWith("#")
            ) {
                binding.jtWvProgress.setColor(progressColor.toString())
            }
            binding.jtWv.setProgressBar(binding.jtWvProgress)
            // A non-empty value is appended after a space to the existing user agent rather than
            // replacing it.
            if ((params["userAgent"]?.toString() ?: "").length > 0)
                binding.jtWv.settings.setUserAgentString(binding.jtWv.settings.userAgentString+" "+params["userAgent"])
            binding.jtWv.load(params["url"].toString(),params["appId"] as String?)
        }
    }

    override fun getView(): View {
        return binding.root
    }

    override fun dispose() {
        methodChannel.setMethodCallHandler(null)
        binding.jtWv.destroy()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.e("JtPlatformWebView", "method:${call.method}--->")
        // Unknown method names get no reply at all, not even notImplemented.
        when (call.method) {
            Cons.Message.BACK_PRESS -> {
                Log.e("JtPlatformWebView", "onback:${call.method}")
                // The result is answered later from the callback with the flag.
                binding.jtWv.onBack { flag ->
                    Log.e("JtPlatformWebView", "onMethodCall:${call.method}--->${flag}")
                    result.success(flag)
                }
            }
            Cons.Message.CALL_H5 -> {
                binding.jtWv.callH5(call.arguments.toString()) { answer ->
                    result.success(answer)
                }
            }
            else -> {}
        }
    }
}
