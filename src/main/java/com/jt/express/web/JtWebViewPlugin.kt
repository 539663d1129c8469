/*
 * Connects a Flutter engine to a web sandbox in both directions. Flutter calls on the
 * "jtwebviewplugin" channel either open a page in the attached activity or clear the sandbox
 * cache. init installs an interceptor that relays selected bridge calls from web pages back to
 * Flutter over the same channel and returns the replies through the page's completion handler. The
 * channel lives in the companion object, so every instance shares it, and onAttachedToEngine must
 * run before any relayed call or the lateinit field throws. The activity reference follows the
 * Flutter activity lifecycle and is null between detach and reattach.
 */
package com.jt.express.web

import android.app.Activity
import android.content.Context
import android.os.Process
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenvetix.android.sandbox.JtWebSandboxClient
import com.zenvetix.android.sandbox.SandboxConfig
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseResp
import com.zenvetix.android.sandbox.channel.DefaultChannelApiInterceptor
import com.zenvetix.android.update.bean.TerminalOptionsBean
import com.jt.express.web.base.Cons
import com.jt.express.web.view.JtPlatformWebViewFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject

class JtWebViewPlugin : FlutterPlugin, ActivityAware, MethodCallHandler {
    private var activity: Activity? = null
    val TAG = "JtWebViewPlugin"
    /**
     * Starts the sandbox with an interceptor that decides which bridge methods go to Flutter;
     * isDebug, envMode and config are handed to SandboxConfig unchanged.
     */
    fun init(
        context: Context,
        isDebug: Boolean,
        envMode: Int,
        interceptMessageList: List<String>,
        config: TerminalOptionsBean
    ) {
        Log.e(TAG, "init--->")
        JtWebSandboxClient.getInstance().init(
            context, SandboxConfig(
                isDebug,
                envMode, config,
                nativeApiInterceptor = object : DefaultChannelApiInterceptor() {
                    // Every call that reaches this hook is relayed to Flutter and reported as
                    // handled, so the default handling never runs for it.
                    override fun mustImplProcess(
                        context: Context,
                        method: String?,
                        params: JSONObject?,
                        extraJson: String?,
                        callback: CompletionHandler<BaseResp>?
                    ): Boolean {
                        invokeMethod(method, params, callback)
                        return true
                    }

                    // Bridge calls listed in interceptMessageList are forwarded to Flutter
                    override fun mayImplProcess(
                        context: Context,
                        method: String?,
                        params: JSONObject?,
                        extraJson: String?,
                        callback: CompletionHandler<BaseResp>?
                    ): Boolean {
                        // A name found in the list is sent to Flutter and reported as handled, and
                        // any other name is left to the default interceptor's decision.
                        return if (interceptMessageList.contains(method)) {
                            invokeMethod(method, params, callback)
                            true
                        } else
                            super.mayImplProcess(context, method, params, extraJson, callback)
                    }
                }
            )
        )
    }

    /**
     * Turns the bridge params into a Map that the Flutter codec can encode, calls the same method
     * name on the shared channel, and maps the three Result outcomes onto BaseResp for the page.
     */
    private fun invokeMethod(
        method: String?,
        params: JSONObject?,
        callback: CompletionHandler<BaseResp>?
    ) {
        Log.e(
            TAG,
            "process()---method:->${method}--params:-->${params}-----${this.hashCode()}"
        )
        Log.e(
            TAG,
            "current Thread----->${Thread.currentThread().name}--${Process.myPid()}----->${Thread.currentThread().id}"
        )
        // A null or empty name returns before the callback is completed, so the page gets no
        // reply.
        if (method.isNullOrEmpty()) {
            return
        }
        var arguMap: Map<String, Any?>? = null;
        if (params != null) {
            // Gson parses untyped numbers as Double, so {"n":1} from the page arrives in Flutter
            // as 1.0.
            arguMap =
                Gson().fromJson<Map<String, Any?>>(
                    params.toString(),
                    object : TypeToken<Map<String, Any?>>() {}.type
                );
        }
        // The reply arrives later through this Result; a null callback means the outcome is only
        // logged.
        webViewChannel.invokeMethod(method, arguMap, (object : Result {
            override fun success(result: Any?) {
                Log.e(TAG, "process()---success:->${method}--result:-->${result}")
                callback?.complete(BaseResp.success(result))
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                Log.d(
                    TAG,
                    "process()---error:->${method}--error:-p0->${errorCode}--->${errorMessage}-->${errorDetails}"
                )
                // A null errorMessage becomes the text "null" through toString.
                callback?.complete(BaseResp.fail(errorMessage.toString(), errorDetails))
            }

            override fun notImplemented() {
                // Reached when the Flutter side has no handler registered for this method name.
                callback?.complete(BaseResp.fail("No found Method"))
            }

        }))
    }

    /**
     * Creates the shared channel, makes this instance its handler, and registers the factory under
     * "JtWebView" so Flutter can embed the web view.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Log.e("JtwebviewpluginPlugin", "onAttachedToEngine--->")
        val messenger = flutterPluginBinding.getBinaryMessenger()
        webViewChannel = MethodChannel(messenger, "jtwebviewplugin")
        webViewChannel.setMethodCallHandler(this)
        flutterPluginBinding
            .platformViewRegistry
            .registerViewFactory("JtWebView", JtPlatformWebViewFactory(messenger))
    }

    override fun onMethodCall(
        call: MethodCall,
        result: Result
    ) {
        when (call.method) {
            Cons.Message.OPEN_WEB_VIEW -> {
                Log.e(
                    "JtwebviewpluginPlugin",
                    "openWebView---${Process.myPid()}-->${call.arguments}--->${this.hashCode()}"
                )
                // With no activity attached, the reply is false.
                if (activity != null) {
                    // The cast needs map arguments and throws otherwise; a missing "url" is passed
                    // as the text "null", while a missing "appId" is passed as null.
                    val arguments = call.arguments as HashMap<*, *>
                    Log.e(TAG, "current Thread---onMethodCall-->${Thread.currentThread().name}---->${Thread.currentThread().id}")
                    JtWebSandboxClient.getInstance()
                        .open(activity!!, arguments["url"].toString(), arguments["appId"]?.toString())
                    result.success(true)
                } else result.success(false)
            }
            // Replies true as soon as clean() returns.
            Cons.Message.CLEAN_CACHE -> {
                JtWebSandboxClient.getInstance().clean()
                result.success(true)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.e("JtwebviewpluginPlugin", "onDetachedFromEngine--->")
        // Only the handler is cleared; the companion field still holds this channel.
        webViewChannel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.getActivity()
    }

    /**
     * Until reattach, openWebView replies false.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        Log.e("JtwebviewpluginPlugin", "onDetachedFromActivityForConfigChanges--->")
        activity = null
    }


    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Log.e("JtwebviewpluginPlugin", "onReattachedToActivityForConfigChanges--->")
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        Log.e("JtwebviewpluginPlugin", "onDetachedFromActivity--->")
        activity = null
    }

    companion object {
        /**
         * Set in onAttachedToEngine; the engine that attached last owns the channel that every
         * instance uses.
         */
        private lateinit var webViewChannel: MethodChannel


        /**
         * Created on first access under a lock, so concurrent first reads get the same object.
         */
        val instance: JtWebViewPlugin by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            JtWebViewPlugin()
        }
    }
}
