package com.zenvetix.scanplugin.scan_plugin

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.core.FileCamera
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.obreno.ocr.view.RecordButton
import com.obreno.pdasdk.PdaUtil
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.Collections
import javax.imageio.ImageIO

/** Plays Dart and the device against ScanPlugin as the Flutter host attaches it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanPluginTest {
    class Host : FlutterFragmentActivity() {
        override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
            flutterEngine.plugins.add(ScanPlugin())
        }
    }

    @get:Rule val tmp = TemporaryFolder()
    private val codec = StandardMethodCodec.INSTANCE
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var controller: ActivityController<Host>
    private val host get() = controller.get()
    private val dart get() = host.flutterEngine!!.dartExecutor
    private lateinit var frames: File

    @Before
    fun start() {
        frames = tmp.newFolder("frames")
        System.setProperty(FileCamera.FRAMES_PROPERTY, frames.path)
        controller = Robolectric.buildActivity(Host::class.java).setup()
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
        System.clearProperty(FileCamera.FRAMES_PROPERTY)
    }

    /** A code as the camera sees it; sideways as the sensor lies, for the photo view that turns frames upright. */
    private fun frame(format: BarcodeFormat, text: String, w: Int, h: Int, sideways: Boolean = false): File {
        val m = MultiFormatWriter().encode(text, format, w, h)
        val img = if (sideways) BufferedImage(m.height, m.width, BufferedImage.TYPE_INT_RGB) else BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) {
            if (sideways) img.setRGB(y, x, if (m[x, y]) 0 else 0xffffff) else img.setRGB(x, y, if (m[x, y]) 0 else 0xffffff)
        }
        return File(frames, "$format.png").also { ImageIO.write(img, "png", it) }
    }

    private class Reply {
        @Volatile var answered = false
        @Volatile var value: Any? = null
    }

    /** A method call from Dart; value stays null for notImplemented. */
    private fun call(channel: String, method: String, args: Any? = null) = Reply().also { r ->
        dart.dartSend(channel, codec.encodeMethodCall(MethodCall(method, args))) { bytes ->
            r.value = bytes?.let { codec.decodeEnvelope(it) } ?: "notImplemented"
            r.answered = true
        }
        looper.idle()
    }

    private fun listen(channel: String): MutableList<Any?> {
        val events = Collections.synchronizedList(mutableListOf<Any?>())
        dart.dartSetMessageHandler(channel) { m, _ -> events.add(m?.let { codec.decodeEnvelope(it) }) }
        dart.dartSend(channel, codec.encodeMethodCall(MethodCall("listen", null))) { }
        return events
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            looper.idle()
            Thread.sleep(20)
        }
    }

    /** Creates the view through the registry, with creation params encoded as the engine sends them. */
    private fun view(type: String, id: Int, params: Any? = null): View {
        val factory = host.flutterEngine!!.getPlatformViewFactory(type)!!
        val args = params?.let { factory.createArgsCodec!!.decodeMessage(StandardMessageCodec.INSTANCE.encodeMessage(it)) }
        return factory.create(host, id, args).view!!.also {
            host.addContentView(it, ViewGroup.LayoutParams(-1, -1))
            looper.idle()
        }
    }

    private fun pdaScan(code: String) {
        host.sendBroadcast(Intent(PdaUtil.ACTION_SCAN).putExtra(PdaUtil.EXTRA_DATA, code))
        looper.idle()
    }

    @Test
    fun pdaScanReachesDartUntilUnregister() {
        val events = listen("scan_plugin_pda")
        call("scan_plugin", "register")
        pdaScan("JT0001")
        assertEquals(listOf("JT0001"), events)
        call("scan_plugin", "unregister")
        call("scan_plugin", "parseFinish")
        pdaScan("JT0002")
        assertEquals(listOf("JT0001"), events)
    }

    @Test
    fun pdaGateDropsBlankAndRepeatScansUntilParseFinish() {
        val events = listen("scan_plugin_pda")
        call("scan_plugin", "register")
        pdaScan("  ")
        pdaScan("A1")
        pdaScan("A2")
        assertEquals(listOf("A1"), events)
        call("scan_plugin", "parseFinish")
        pdaScan("A3")
        assertEquals(listOf("A1", "A3"), events)
    }

    @Test
    fun unhandledMethodsAreNotImplemented() {
        view("jt_scanView", 9)
        assertEquals("notImplemented", call("scanController_9", "zoom").value)
        assertEquals("notImplemented", call("scan_plugin", "zoom").value)
    }

    @Test
    fun scanViewSendsOneCodePerParseFinish() {
        frame(BarcodeFormat.QR_CODE, "https://jt.example/w/77", 130, 130)
        view("jt_scanView", 1)
        val events = listen("scanResult_1")
        call("scanController_1", "startScan")
        waitFor("first code") { events.isNotEmpty() }
        val first = events[0] as Map<*, *>
        assertEquals(mapOf("code" to "https://jt.example/w/77"), first)
        call("scanController_1", "takeBitmap", "true")
        call("scanController_1", "parseFinish")
        waitFor("second code") { events.size > 1 }
        val second = events[1] as Map<*, *>
        assertEquals("https://jt.example/w/77", second["code"])
        assertTrue((second["bitmap"] as ByteArray).isNotEmpty())
    }

    @Test
    fun photoViewRepliesPathAndDecodedCode() {
        frame(BarcodeFormat.CODE_128, "JT0001234567", 300, 80, sideways = true)
        view("jt_photoView", 2, mapOf("needCompression" to false, "compressionQuality" to 80))
        call("captureController_2", "open")
        val analysed = call("captureController_2", "capture", "true")
        waitFor("capture with analysis") { analysed.answered }
        val a = analysed.value as Map<*, *>
        assertEquals("JT0001234567", a["result"])
        assertTrue(File(a["path"] as String).length() > 0)
        val photo = call("captureController_2", "capture", "false")
        waitFor("capture") { photo.answered }
        val p = photo.value as Map<*, *>
        assertEquals(null, p["result"])
        assertTrue(File(p["path"] as String).length() > 0)
    }

    @Test
    fun videoViewSendsSavedRecordingToDart() {
        shadowOf(host.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        frame(BarcodeFormat.QR_CODE, "video", 120, 120)
        val v = view("jt_videoView", 3, mapOf("text" to "Hold to record"))
        assertEquals("Hold to record", v.findViewById<TextView>(R.id.tvBtnText).text.toString())
        val calls = Collections.synchronizedList(mutableListOf<MethodCall>())
        dart.dartSetMessageHandler("videoController_3") { m, reply -> calls.add(codec.decodeMethodCall(m!!)); reply.reply(null) }
        call("videoController_3", "setDuration", "5")
        val button = v.findViewById<RecordButton>(R.id.record_btn)
        val t = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        looper.idleFor(Duration.ofMillis(RecordButton.HOLD_MS))
        Thread.sleep(1000) // frames reach the recording
        looper.idleFor(Duration.ofMillis(RecordButton.MIN_RECORD_MS))
        button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        waitFor("videoResult") { calls.isNotEmpty() }
        assertEquals("videoResult", calls[0].method)
        val video = File((calls[0].arguments as Map<*, *>)["video"] as String)
        assertEquals("RIFF", String(video.readBytes(), 0, 4))
    }

    @Test
    fun scanObjViewSendsWaybillEventAndAnalysesFiles() {
        val file = frame(BarcodeFormat.CODE_128, "JT0009876543", 300, 80)
        view("jt_scanObjView", 4)
        val events = listen("scanObjResult_4")
        call("scanObjController_4", "startScanAnalysis")
        looper.idleFor(Duration.ofMillis(200))
        waitFor("waybill event") { events.isNotEmpty() }
        val e = events[0] as Map<*, *>
        assertEquals("JT0009876543", e["code"])
        assertEquals("JT0009876543", e["barCodeList"])
        assertTrue(File(e["bitmap"] as String).name.startsWith("JT0009876543_"))
        val analysed = call("scanObjController_4", "fileAnalysis", file.path)
        waitFor("file analysis") { analysed.answered }
        assertEquals(mapOf("code" to "JT0009876543", "barCodeList" to "JT0009876543", "bitmap" to file.path), analysed.value)
    }
}
