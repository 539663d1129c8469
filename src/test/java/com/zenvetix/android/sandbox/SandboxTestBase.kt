package com.zenvetix.android.sandbox

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import androidx.room.Room
import backend.BackEnd
import com.jt.express.web.JtWebViewPlugin
import com.zenvetix.android.sandbox.bridge.BridgeWebView
import com.zenvetix.android.sandbox.db.WebAppDb
import com.zenvetix.android.update.bean.TerminalOptionsBean
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A fresh sandbox per test: back-end stand-in, engine with JtWebViewPlugin, a host activity; plays Dart and the page. */
abstract class SandboxTestBase {
    @get:Rule
    val tmp = TemporaryFolder()
    lateinit var app: Application
    lateinit var backEnd: BackEnd
    lateinit var engine: FlutterEngine
    lateinit var host: FragmentActivity
    private var nextCallbackId = 100

    @Before
    fun setUpSandbox() {
        app = RuntimeEnvironment.getApplication()
        newSandboxClient(app)
        backEnd = BackEnd.start(tmp.newFolder("backend"))
        engine = FlutterEngine(app)
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        engine.plugins.add(JtWebViewPlugin())
        engine.plugins.attachToActivity(host, host.lifecycle)
    }

    @After
    fun tearDownSandbox() = backEnd.stop()

    /** As VersionController does it, with the back-end stand-in's product "P1". */
    fun initPlugin() = JtWebViewPlugin.instance.init(app, false, EnvMode.TEST, listOf("LogChannel"), TerminalOptionsBean(productCode = "P1"))

    fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; last logs: " + ShadowLog.getLogs().takeLast(8).map { it.tag + ": " + it.msg } }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A method call from Dart; the reply (an error as FlutterException, notImplemented as NOT_IMPLEMENTED). */
    fun dartCall(channel: String, method: String, args: Any? = null): Any? = dartSend(channel, method, args)()

    /** Sends a method call from Dart; the function returned waits for the reply. */
    fun dartSend(channel: String, method: String, args: Any? = null): () -> Any? {
        val codec = StandardMethodCodec.INSTANCE
        var result: Any? = PENDING
        engine.dartExecutor.dartSend(channel, codec.encodeMethodCall(MethodCall(method, args))) { reply ->
            result = if (reply == null) NOT_IMPLEMENTED else runCatching { codec.decodeEnvelope(reply) }.getOrElse { it }
        }
        return {
            waitUntil("reply to $method") { result !== PENDING }
            result
        }
    }

    /** Dart answers the platform's calls on channel with answer(call) (NOT_IMPLEMENTED: notImplemented). */
    fun dartHandle(channel: String, answer: (MethodCall) -> Any?) {
        val codec = StandardMethodCodec.INSTANCE
        engine.dartExecutor.dartSetMessageHandler(channel) { message, reply ->
            val value = answer(codec.decodeMethodCall(message!!))
            reply.reply(if (value === NOT_IMPLEMENTED) null else codec.encodeSuccessEnvelope(value))
        }
    }

    private fun bridge(wv: WebView) = shadowOf(wv).getJavascriptInterface(BridgeWebView.BRIDGE_NAME) as BridgeWebView.JsBridge

    /** The page calls jtH5CallNativeApi with {method, data} as the bridge script sends it; returns the reply. */
    fun pageCall(wv: WebView, request: Any?): JSONObject {
        val id = nextCallbackId++
        bridge(wv).call("jtH5CallNativeApi", JSONObject().put("data", request ?: JSONObject.NULL).put("callbackId", id).toString())
        val prefix = "window.jtBridge&&jtBridge._reply($id,"
        waitUntil("reply $id") { shadowOf(wv).lastEvaluatedJavascript?.startsWith(prefix) == true }
        return JSONObject(shadowOf(wv).lastEvaluatedJavascript.removePrefix(prefix).removeSuffix(",true)"))
    }

    fun pageCall(wv: WebView, method: String, data: JSONObject? = null) =
        pageCall(wv, JSONObject().put("method", method).apply { if (data != null) put("data", data) })

    /** The page answers native's next call of handler name with value (JSON text). */
    fun pageAnswer(wv: WebView, name: String, value: String) {
        val call = Regex("""^window\.jtBridge&&jtBridge\._handle\((\d+),"$name",""")
        waitUntil("call of $name") { shadowOf(wv).lastEvaluatedJavascript?.let { call.containsMatchIn(it) } == true }
        val id = call.find(shadowOf(wv).lastEvaluatedJavascript)!!.groupValues[1]
        bridge(wv).returnValue("""{"id":$id,"data":$value}""")
    }

    /** Publishes package appId of product P1 in the back-end stand-in; extra: fields of its list entry. */
    fun publish(appId: String, zip: ByteArray, extra: String? = null) {
        val dir = File(backEnd.dir(), "offline/P1").apply { mkdirs() }
        File(dir, "$appId.zip").writeBytes(zip)
        File(dir, "$appId.json").apply { if (extra != null) writeText(extra) else delete() }
    }

    companion object {
        val PENDING = Any()
        val NOT_IMPLEMENTED = Any()

        /** The client and its database are process-wide singletons; each test gets new ones. */
        fun newSandboxClient(app: Application) {
            setStatic(Class.forName("com.zenvetix.android.sandbox.JtWebSandboxClient\$InstanceHelper"), "sSingle",
                JtWebSandboxClient::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance())
            JtWebSandboxClient.getInstance().init(app, SandboxConfig()) // the database holder is built from its context
            setStatic(Class.forName("com.zenvetix.android.sandbox.db.WebAppDb\$InstanceHolder"), "sSingle",
                Room.databaseBuilder(app, WebAppDb::class.java, WebAppDb.DB_NAME).allowMainThreadQueries().build())
        }

        private fun setStatic(cls: Class<*>, name: String, value: Any) {
            val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
            val f = cls.getDeclaredField(name)
            unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), value)
        }

        fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it.first)); z.write(it.second.toByteArray()) } }
        }.toByteArray()
    }
}
