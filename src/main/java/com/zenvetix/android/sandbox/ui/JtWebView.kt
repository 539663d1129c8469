/*
 * Wraps a bridge-enabled WebView for sandboxed H5 pages. initSetting fixes the web settings and
 * user agent, and installs a chrome client for location prompts, progress, console output and file
 * picking. It also installs a JtWebViewClient whose page events drive the progress bar, the
 * loaded-script flag and the error page. hasLoadJs, set when a page finishes, decides whether
 * onBack first offers the back key to the page's jtNativeCallH5Api handler or goes straight to
 * WebView history. callH5 checks that the same handler exists before calling it, and load passes
 * URLs through JtWebSandboxClient.handleUrl before loading them.
 */
package com.zenvetix.android.sandbox.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.google.gson.Gson
import com.zenvetix.android.sandbox.JtWebSandboxClient
import com.zenvetix.android.sandbox.bridge.BridgeWebView
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseResp
import com.zenvetix.android.sandbox.channel.JsRequest
import com.zenvetix.android.sandbox.utils.GlideEngine
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener

import org.json.JSONObject

/**
 * @Desc: 封装的WebView
 */
class JtWebView(context: Context, attrs: AttributeSet?) : BridgeWebView(context, attrs) {

    /**
     * Created in initSetting; later setWebViewClient calls are handed to it instead of replacing
     * it, so its page callbacks stay installed.
     */
    private var mClient: JtWebViewClient? = null

    /**
     * Optional; every use is null-safe, so pages load normally when no bar has been set.
     */
    private var progressBar: WebProgress? = null

    /**
     * 错误页面中标识当前是否为首页
     */
    var isHomePage = false;

    /**
     * h5 js是否加载成功
     */
    var hasLoadJs = false;

    var onWebViewClientInterceptor: OnWebViewClientInterceptor? = null

    fun setProgressBar(progressBar: WebProgress) {
        this.progressBar = progressBar
    }

    var onFileChooser: OnWebFileChooser? = null

    /**
     * Hands the given client to mClient rather than to WebView.setWebViewClient; before
     * initSetting has created mClient, the call has no effect.
     */
    override fun setWebViewClient(client: WebViewClient) {
        mClient?.setWebViewClient(client)
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Suppress("DEPRECATION")
    override fun initSetting() {
        // The listener returns false and consumes nothing, so touches still reach the WebView's
        // own scrolling and link handling.
        this.isClickable = true;
        this.setOnTouchListener { v, event ->
            false
        }
        val webSetting = this.settings
        //file协议下的页面不可访问其他来源
        webSetting.allowUniversalAccessFromFileURLs = false;
        // A later line sets ON_DEMAND, and that later value is the one that holds.
        webSetting.pluginState = WebSettings.PluginState.ON;
        webSetting.javaScriptEnabled = true;
        webSetting.defaultTextEncodingName = "utf-8";
        //不使用缓存
        webSetting.cacheMode = WebSettings.LOAD_NO_CACHE;
        //禁用缩放
        webSetting.setSupportZoom(false);
        // Lets pages load content: and file: URLs, while universal access from file pages stays
        // off above.
        webSetting.allowContentAccess = true;
        webSetting.allowFileAccess = true;
        webSetting.builtInZoomControls = false;
        webSetting.displayZoomControls = false;
        // Together with loadWithOverviewMode, this honours the page's viewport meta tag and starts
        // zoomed out to fit the content width.
        webSetting.useWideViewPort = true;
        webSetting.loadsImagesAutomatically = true;
        webSetting.domStorageEnabled = true;
        webSetting.javaScriptCanOpenWindowsAutomatically = true;
        webSetting.pluginState = WebSettings.PluginState.ON_DEMAND;
        webSetting.blockNetworkImage = false;
        // An HTTPS page may not load any HTTP subresources.
        webSetting.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW;
        webSetting.loadWithOverviewMode = true;
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSetting.setSupportMultipleWindows(false);


        // For example, versionName 1.2 on SDK 33 with model X1 gives "Jt-android-Web 1.2(Android
        // +33,X1)". A null version prints as "null", and setUserAgent replaces the whole string.
        webSetting.userAgentString = "Jt-android-Web ${context.packageManager?.getPackageInfo(context.packageName, 0)?.versionName}(Android +${Build.VERSION.SDK_INT},${Build.MODEL})";


        this.webChromeClient = object : WebChromeClient() {
            // Each answer is passed with retain set to false, so the choice is not remembered and
            // the prompt shows again on the next request. Cancelling the dialog counts as a
            // denial, so the page always gets a reply.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // 由用户决定是否向该来源提供位置
                AlertDialog.Builder(this@JtWebView.context)
                    .setMessage("$origin 请求获取您的位置")
                    .setPositiveButton("允许") { _, _ -> callback?.invoke(origin, true, false) }
                    .setNegativeButton("拒绝") { _, _ -> callback?.invoke(origin, false, false) }
                    .setOnCancelListener { callback?.invoke(origin, false, false) }
                    .show()
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                Log.d(TAG, newProgress.toString())
                this@JtWebView.progressBar?.apply {
                    setWebProgress(newProgress)
                }
                // The bar hides once progress reaches 85: a value of 84 keeps it shown, while 85
                // or 100 hides it. onPageStarted makes it visible again for the next load.
                if (newProgress >= 85) {

                    this@JtWebView.progressBar?.apply {
                        visibility = View.GONE
                    }
                }
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.d(
                    TAG,
                    consoleMessage?.message() ?: ""
                )
                // Returning true marks the message as handled, so in debug mode WebView's own
                // console logging is skipped; otherwise it logs there as well as through Log.d
                // above.
                return JtWebSandboxClient.getInstance().config.isDebug
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>?>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A registered onFileChooser that returns true takes over and must answer
                // filePathCallback itself. A false or null result falls through to the built-in
                // image picker.
                if (onFileChooser?.onShowFileChooser(
                        webView, filePathCallback,
                        fileChooserParams
                    ) == true
                ) {
                    return true
                }
                // Inputs with capture enabled open the camera for an image; all others open the
                // image gallery with a Glide loader.
                if (fileChooserParams?.isCaptureEnabled == true) {
                    PictureSelector.create(this@JtWebView.context)
                        .openCamera(SelectMimeType.ofImage())
                        .setMaxVideoSelectNum(1)
                        .forResult(
                            object : OnResultCallbackListener<LocalMedia?> {
                                override fun onResult(result: ArrayList<LocalMedia?>?) {

                                    // A non-null result is mapped item by item from its path to a
                                    // Uri and returned. A null result or a cancel answers null,
                                    // which releases the page's file input.
                                    result?.apply {
                                        var uris = this.map {
                                            Uri.parse(it?.path)
                                        }.toTypedArray()

                                        filePathCallback?.onReceiveValue(uris)
                                        return
                                    }

                                    filePathCallback?.onReceiveValue(null)

                                }

                                override fun onCancel() {
                                    filePathCallback?.onReceiveValue(null)
                                }
                            })

                } else {
                    PictureSelector.create(this@JtWebView.context)
                        .openGallery(SelectMimeType.ofImage())
                        .setImageEngine(GlideEngine.createGlideEngine())
                        .forResult(object : OnResultCallbackListener<LocalMedia?> {
                            override fun onResult(result: ArrayList<LocalMedia?>?) {

                                result?.apply {
                                    var uris = this.map {
                                        Uri.parse(it?.path)
                                    }.toTypedArray()

                                    filePathCallback?.onReceiveValue(uris)
                                    return
                                }

                                filePathCallback?.onReceiveValue(null)
                            }

                            override fun onCancel() {
                                filePathCallback?.onReceiveValue(null)
                            }

                        })
                }
                // Returns true in every case because each picker branch answers filePathCallback
                // from its own listener.
                return true
            }

        }

        this.mClient = JtWebViewClient(object : OnLoadPageListener {
            override fun onPageStarted() {
                progressBar?.apply {
                    visibility = View.VISIBLE
                }
            }

            override fun onPageFinished() {
                // Stores whether the local script loaded; onBack reads this flag to choose between
                // page-driven back and history back.
                hasLoadJs = webViewLoadLocalJs()
            }

            override fun onPageLoadError(errorCode: Int?, failingUrl: String?) {
                // errorCode and failingUrl are not used here; the error view depends only on
                // isHomePage.
                loadErrorView()
            }
        })

        // set up webViewClient
        super.setWebViewClient(mClient!!)

        // Remote debugging of web contents follows the sandbox debug flag.
        BridgeWebView.setWebContentsDebuggingEnabled(
            JtWebSandboxClient.getInstance().config.isDebug
        )

    }

    fun setUserAgent(userAgentString: String) {
        this.settings.userAgentString = userAgentString
    }

    /**
     * 网页加载失败，js控制展示的错误界面
     */
    private fun loadErrorView() {

        // Asks the page over the bridge, through the H5ErrorChannel method, to show its own error
        // UI. Only a reply with code 0 keeps the current page. Any other code, or a null reply,
        // loads the bundled error page with isHomePage appended, e.g. ERROR_URL followed by true.
        val data = JSONObject()
        data.put("method", "H5ErrorChannel")

        this@JtWebView.jtBridgeHandler.jtH5CallNativeApi(data, object :
            CompletionHandler<BaseResp> {
            override fun complete(retValue: BaseResp?) {
                Log.d(TAG, retValue.toString())
                if (retValue?.code != 0) {
                    this@JtWebView.loadUrl("${ERROR_URL}${isHomePage}")
                }
            }

            override fun complete() {

            }

            override fun setProgressData(value: BaseResp?) {

            }

        })

    }


    fun load(url: String, appId: String? = null) {

        // handleUrl may rewrite the URL using appId, and the returned value is what gets logged
        // and loaded.
        val uri = JtWebSandboxClient.getInstance().handleUrl(context, url, appId)
        Log.i("JtWebSandboxClient", "url is $uri")
        this.loadUrl(uri)
    }

    /**
     * 原生调用h5 js中的jtNativeCallH5Api方法
     * @param data 传给h5的数据
     * @param block jtNativeCallH5Api返回的结果；js未注册该方法时返回失败结果
     */
    fun callH5(data: String, block: (String) -> Unit) {

        // The check is asynchronous, and block runs once from its callback. It receives the
        // handler's reply when the page has registered jtNativeCallH5Api, or a BaseResp.fail JSON
        // string otherwise.
        this.hasJavascriptMethod(JtWebActivity.JT_NATIVE_CALL_H5_API) {
            Log.i(
                "JtWebSandboxClient",
                "js has jtNativeCallH5Api method $it"
            )
            if (it) {
                //如果存在，回掉js中jtNativeCallH5Api方法的实现
                this@JtWebView.callHandler(
                    JtWebActivity.JT_NATIVE_CALL_H5_API,
                    arrayOf(
                        data
                    )
                ) { res -> block(res) }
            } else {
                //如果不存在，直接回掉{#block}
                block(
                    Gson().toJson(
                        BaseResp.fail("js do not register jtNativeCallH5Api method")
                    )
                )
            }
        }

    }

    /**
     * 物理返回按键,原生客户端返回
     * 若h5的js中声明了jtNativeCallH5Api方法，则向h5发送返回事件，并在{@link block}中返回<code>true<code/>；
     * 否则由客户端处理，若不存在上一级页面，将在{@link block}中返回<code>false<code/>
     */
    fun onBack(block: (handled: Boolean) -> Unit) {

        // Until the page's script has loaded, plain history navigation is used: block(true) after
        // goBack, or block(false) when there is no history to go back to.
        Log.i("JtWebSandboxClient", "js has load $hasLoadJs")
        if (!hasLoadJs) {
            if (this.canGoBack()) {
                this.goBack()
                block(true)
            } else {
                block(false)
            }
            return
        }

        this.hasJavascriptMethod(JtWebActivity.JT_NATIVE_CALL_H5_API) {

            Log.i(
                "JtWebSandboxClient",
                "js has jtNativeCallH5Api method $it"
            )

            if (it) {
                // Sends the back-channel request without waiting for a reply; the page owns the
                // back action, so handled is reported as true at once.
                this.callHandler(JtWebActivity.JT_NATIVE_CALL_H5_API, arrayOf(JsRequest.backChannel()))
                //如果js中存在jtNativeCallH5Api方法声明，则onBack操作会走js的逻辑，并且返回true
                block(true)
            } else {
                //如果js中不存在jtNativeCallH5Api方法声明，则onBack操作会走客户端的逻辑
                if (this.canGoBack()) {
                    this.goBack()
                    block(true)
                } else {
                    block(false)
                }
            }
        }

    }


    companion object {
        /**
         * The Boolean isHomePage is appended as is, so the query value reads true or false.
         */
        const val ERROR_URL = "file:///android_asset/web_sandbox_error.html?isHomePage="

        const val TAG = "JtWebView"
    }

}
