/*
 * Exercises the web sandbox's bridges between the page, native code and Dart, in JtWebActivity and
 * in the embedded JtWebView. SandboxTestBase gives each test a new client, engine and host; the
 * @Before step then runs initPlugin and opens the activity on a URL, so wv is the activity's web
 * view. pageCall and pageAnswer play the page through the registered JavaScript interface and the
 * last evaluated script, while dartCall, dartSend and dartHandle play Dart on the engine's
 * channels. Besides replies, the tests check web settings, the location prompt, URL interception,
 * the error page and the file chooser.
 */
package com.zenvetix.android.sandbox

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.zenvetix.android.sandbox.ui.JtWebActivity
import com.zenvetix.android.sandbox.ui.JtWebView
import com.zenvetix.android.sandbox.ui.OnWebViewClientInterceptor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the app's App is not needed here
class BridgeTest : SandboxTestBase() {
    private lateinit var activity: JtWebActivity
    private lateinit var wv: JtWebView

    @Before
    fun openPage() {
        initPlugin()
        // URL_KEY carries the page address the activity loads.
        val intent = Intent(app, JtWebActivity::class.java).putExtra(JtWebActivity.URL_KEY, "https://h5.example/")
        activity = Robolectric.buildActivity(JtWebActivity::class.java, intent).setup().get()
        wv = activity.findViewById(R.id.jt_wv)
    }

    @Test
    fun aPageCallReachesTheNativeChannel() {
        // CopyTextChannel is answered natively: the reply has code 0 and the text ends up on the
        // clipboard.
        val reply = pageCall(wv, "CopyTextChannel", JSONObject().put("text", "hi"))
        assertEquals("""{"code":0,"message":"success"}""", reply.toString())
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("hi", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun dartAnswersTheForwardedCallsAndUnknownOrBadCallsFail() {
        // This Dart side answers only UserTokenChannel; any other method replies notImplemented.
        dartHandle("jtwebviewplugin") { call ->
            if (call.method == "UserTokenChannel") "token-of-" + call.argument<String>("user") else NOT_IMPLEMENTED
        }
        // UserTokenChannel goes on to Dart over the plugin channel, and Dart's return value comes
        // back to the page as data.
        val token = pageCall(wv, "UserTokenChannel", JSONObject().put("user", "u1"))
        assertEquals("""{"code":0,"message":"success","data":"token-of-u1"}""", token.toString())
        // LogChannel is in the list handed to initPlugin, and Dart's notImplemented for it reads
        // "No found Method"; NavigationChannel is not in that list and is refused with "native not
        // find channel".
        assertEquals("No found Method", pageCall(wv, "LogChannel").getString("message"))
        assertEquals("native not find channel", pageCall(wv, "NavigationChannel").getString("message"))
        // Both a null request and a request that is not a JSON object fail with code -1.
        assertEquals("""{"code":-1,"message":"params is error"}""", pageCall(wv, null).toString())
        assertEquals(-1, pageCall(wv, "not an object").getInt("code"))
    }

    @Test
    fun theEmbeddedViewLoadsItsUrlAndAnswersBackPressAndCallH5() {
        // These mirror the creation params sent from Dart; the view id 7 names its method channel
        // JtWebView_7.
        val params = hashMapOf<String, Any?>("url" to "https://h5.example/a", "progressColor" to "#00FF00", "userAgent" to "JtApp")
        val platformView = engine.getPlatformViewFactory("JtWebView")!!.create(host, 7, params)
        val view = platformView.view
        val web = view.findViewById<JtWebView>(R.id.jt_wv)
        assertEquals("https://h5.example/a", shadowOf(web).lastLoadedUrl)
        // The userAgent param is appended to the default agent after a space.
        assertTrue(web.settings.userAgentString.endsWith(" JtApp"))
        assertEquals(false, dartCall("JtWebView_7", "backPress")) // no bridge, no history

        shadowOf(web).webViewClient.onPageFinished(web, "https://h5.example/a") // bridge script injected
        // dartSend returns before the reply arrives, so the page can answer in between: native
        // first asks whether the page has the handler through _hasJavascriptMethod, then calls it.
        val h5Reply = dartSend("JtWebView_7", "callH5", """{"method":"Ping"}""")
        pageAnswer(web, "_hasJavascriptMethod", "true")
        // The Dart string reaches jtNativeCallH5Api as a one-element argument list holding the
        // escaped JSON.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.endsWith(""""jtNativeCallH5Api",["{\"method\":\"Ping\"}"])"""))
        pageAnswer(web, "jtNativeCallH5Api", """{"code":0,"data":"pong"}""")
        // The page's answer reaches Dart as the raw JSON text.
        assertEquals("""{"code":0,"data":"pong"}""", h5Reply())

        // With the bridge script in place, backPress asks the page and reports true once it
        // confirms a handler, after which BackChannel is called.
        val back = dartSend("JtWebView_7", "backPress")
        pageAnswer(web, "_hasJavascriptMethod", "true")
        assertEquals(true, back())
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("BackChannel"))

        platformView.dispose() // Flutter removes the widget
        // Once disposed, the web view is destroyed and its channel no longer handles calls.
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertSame(NOT_IMPLEMENTED, dartCall("JtWebView_7", "backPress"))
    }

    @Test
    fun filePagesReachNoOtherOriginNoPlainHttpAndLocationWaitsForTheUser() {
        // File pages may not read other origins, and HTTPS pages may never load plain HTTP
        // content.
        assertFalse(wv.settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.settings.mixedContentMode)
        val answers = mutableListOf<Boolean>()
        // One prompt per button, positive first and negative second.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            // The prompt only opens a dialog; the callback fires after a button is clicked.
            shadowOf(wv).webChromeClient.onGeolocationPermissionsShowPrompt("https://h5.example/", GeolocationPermissions.Callback { _, allow, _ -> answers += allow })
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick() // the user answers
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The positive button grants location and the negative one denies it, in that order.
        assertEquals(listOf(true, false), answers)
    }

    @Test
    fun urlLoadingAsksTheWebViewsInterceptorFirst() {
        var asked: WebView? = null
        wv.onWebViewClientInterceptor = object : OnWebViewClientInterceptor {
            // Returning true claims the load and records which web view was passed in.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = true.also { asked = view }
        }
        // The client returns the interceptor's true and hands it the same web view.
        assertTrue(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, null as WebResourceRequest?))
        assertSame(wv, asked)
    }

    @Test
    fun aPageThatFailsToLoadShowsTheErrorPage() {
        // A main-frame request fails with a host lookup error, which should make the error page
        // load.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://h5.example/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(wv).webViewClient.onReceivedError(wv, request, error)
        // The error page may load later, so the looper runs until the asset URL with
        // isHomePage=false appears.
        waitUntil("error page") { shadowOf(wv).lastLoadedUrl == "file:///android_asset/web_sandbox_error.html?isHomePage=false" }
    }

    @Test
    fun theFileChooserHandsThePickedImageToThePage() {
        var chosen: Array<Uri>? = null
        // A single-file chooser limited to images.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the selector drops taps in its first 600 ms
        assertTrue(shadowOf(wv).webChromeClient.onShowFileChooser(wv, ValueCallback { chosen = it }, params))
        // Opening the chooser starts the picture selector's activity instead of the intent from
        // createIntent.
        assertEquals("PictureSelectorSupporterActivity", shadowOf(activity).nextStartedActivity.component!!.shortClassName.substringAfterLast('.'))
        @Suppress("UNCHECKED_CAST")
        val listener = SelectorProviders.getInstance().selectorConfig.onResultCallListener as OnResultCallbackListener<LocalMedia>
        listener.onResult(arrayListOf(LocalMedia().apply { path = "content://media/external/images/media/5" }))
        // The picked path reaches the page's callback as a one-element Uri array.
        assertEquals(listOf(Uri.parse("content://media/external/images/media/5")), chosen!!.toList())
    }
}
