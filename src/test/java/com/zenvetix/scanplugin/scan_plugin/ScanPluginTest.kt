/*
 * Drives the scan plugin through its Flutter channels under Robolectric, acting for both Dart and
 * the device. Dart's side is played through the engine's DartExecutor: `call` sends method calls,
 * and `listen` installs a Dart-side handler before sending "listen" on an event channel. The
 * device's side is played with PDA scan broadcasts, pictures drawn into the camera frame file,
 * permissions and held button presses. Platform views come from the engine's registered factories,
 * and their controller and result channels carry the view id, such as scanController_1 for view 1.
 * Camera results arrive later than the call, so tests poll with waitFor, either until a reply is
 * no longer NO_REPLY or until an event list fills.
 */
package com.zenvetix.scanplugin.scan_plugin

import android.Manifest
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melnetec.dajiahao.jt_dajiahao_flutter.AppHarness
import com.obreno.ocr.OcrFrames
import com.obreno.ocr.OcrFrames.CODE
import com.obreno.ocr.OcrFrames.QR
import com.obreno.ocr.OcrFrames.draw
import com.obreno.ocr.OcrFrames.hold
import com.obreno.ocr.view.RecordButton
import com.obreno.pdasdk.PdaUtil
import androidx.fragment.app.FragmentActivity
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.util.Collections

/** Plays Dart and the device against ScanPlugin as MainActivity, launched from the manifest, registers it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanPluginTest : AppHarness() {
    /**
     * Encodes the calls Dart sends and decodes the envelopes and calls that come back; listen and
     * videoView both use it.
     */
    private val codec = StandardMethodCodec.INSTANCE
    /**
     * A getter, so it is read from whichever activity the harness holds at the time of use.
     */
    private val looper get() = shadowOf(activity.mainLooper)
    private val dart get() = activity.flutterEngine!!.dartExecutor
    /**
     * The picture `draw` writes for the camera to read; fileAnalysis is later handed this same
     * path and must echo it back as "bitmap".
     */
    private val frame = File(OcrFrames.folder(), "f.png")

    @After
    fun stop() {
        // Runs the activity through pause, stop and destroy after each test, in lifecycle order.
        controller.pause().stop().destroy()
    }

    /** A method call from Dart on channel. */
    private fun call(channel: String, method: String, args: Any? = null) = send(method, args, channel)

    /** Plain commands from Dart: each is answered, with null. */
    private fun commands(channel: String, vararg calls: Pair<String, Any?>) =
        calls.forEach { (method, args) -> assertEquals(method, null, call(channel, method, args).value) }

    /**
     * Compared as a set difference against a snapshot taken earlier, so camera threads still alive
     * from earlier tests do not count.
     */
    private fun cameraThreads() = Thread.getAllStackTraces().keys.filter { it.name == "FileCamera" && it.isAlive }.toSet()

    private fun listen(channel: String): MutableList<Any?> {
        // Synchronized because waitFor reads the list while events may be added from another
        // thread.
        val events = Collections.synchronizedList(mutableListOf<Any?>())
        // Installed before "listen" is sent, so an event sent at once is not missed; each message
        // is decoded as an envelope, so a success event shows as its bare value.
        dart.dartSetMessageHandler(channel) { m, _ -> events.add(m?.let { codec.decodeEnvelope(it) }) }
        // Starts the event channel's stream; the reply to "listen" is ignored.
        dart.dartSend(channel, codec.encodeMethodCall(MethodCall("listen", null))) { }
        return events
    }

    /** Creates the view through the registry, with creation params encoded as the engine sends them. */
    private fun view(type: String, id: Int, params: Any? = null): View {
        val factory = activity.flutterEngine!!.getPlatformViewFactory(type)!!
        // Creation params go through StandardMessageCodec and back out through the factory's own
        // args codec, so the factory receives them as decoded values; null params skip this and
        // reach the factory as null.
        val args = params?.let { factory.createArgsCodec!!.decodeMessage(StandardMessageCodec.INSTANCE.encodeMessage(it)) }
        return factory.create(activity, id, args).view!!.also {
            // Match-parent layout attaches the view with a size; idle then runs the work that
            // attaching posted.
            activity.addContentView(it, ViewGroup.LayoutParams(-1, -1))
            idle()
        }
    }

    private fun pdaScan(code: String) {
        // The scanned code goes in the PDA extra; idle lets the receiver run before the test
        // asserts on events.
        activity.sendBroadcast(Intent(PdaUtil.ACTION_SCAN).putExtra(PdaUtil.EXTRA_DATA, code))
        idle()
    }

    @Test
    fun pdaScanReachesDartUntilUnregister() {
        val events = listen("scan_plugin_pda")
        commands("scan_plugin", "register" to null)
        pdaScan("JT0001")
        assertEquals(listOf("JT0001"), events)
        // parseFinish is sent too, so the missing JT0002 shows that unregister stopped delivery,
        // not the gate that holds scans until parseFinish.
        commands("scan_plugin", "unregister" to null, "parseFinish" to null)
        pdaScan("JT0002")
        assertEquals(listOf("JT0001"), events)
    }

    @Test
    fun pdaGateDropsBlankAndRepeatScansUntilParseFinish() {
        val events = listen("scan_plugin_pda")
        call("scan_plugin", "register")
        // A blank scan is dropped; A2 is dropped because A1 has not been finished, and A3 passes
        // only after parseFinish.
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
        // The views are created first so their controller channels exist; an unknown method on
        // each channel, and on scan_plugin, replies notImplemented.
        view("jt_scanView", 9)
        view("jt_scanObjView", 10)
        view("jt_photoView", 11)
        assertEquals("notImplemented", call("scanController_9", "zoom").value)
        assertEquals("notImplemented", call("scan_plugin", "zoom").value)
        assertEquals("notImplemented", call("scanObjController_10", "zoom").value)
        assertEquals("notImplemented", call("captureController_11", "zoom").value)
    }

    /** Views made after the engine moved to another activity are made with that activity. */
    @Test
    fun viewsTakeTheActivityTheEngineIsAttachedTo() {
        val other = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Moves the engine's plugins to a second activity; the view made afterwards must take that
        // activity as its context.
        activity.flutterEngine!!.plugins.attachToActivity(other, other.lifecycle)
        assertEquals(other, activity.flutterEngine!!.getPlatformViewFactory("jt_scanView")!!.create(other, 8, null).view!!.context)
    }

    @Test
    fun scanViewSendsOneCodePerParseFinish() {
        // Camera frames read from this file then decode to QR.
        draw(frame, qr = QR)
        view("jt_scanView", 1)
        val events = listen("scanResult_1")
        commands("scanController_1", "startScan" to null)
        // Decoding happens off the main thread, hence the wait of up to 20 s rather than one idle.
        assertTrue(waitFor(20_000) { events.isNotEmpty() })
        assertEquals(mapOf("code" to QR), events[0])
        // Arguments are strings, as Dart sends them; with takeBitmap set, the next code after
        // parseFinish also carries the picture bytes.
        commands("scanController_1", "takeBitmap" to "true", "parseFinish" to null)
        assertTrue(waitFor(20_000) { events.size > 1 })
        val second = events[1] as Map<*, *>
        assertEquals(QR, second["code"])
        assertTrue((second["bitmap"] as ByteArray).isNotEmpty())
        // These commands are only checked to answer null.
        commands("scanController_1", "enableTorch" to "true", "warnText" to "Hold still", "cameraOverlayVisible" to "false", "stopScan" to null)
    }

    @Test
    fun photoViewRepliesPathAndDecodedCode() {
        draw(frame, qr = QR)
        view("jt_photoView", 2, mapOf("needCompression" to false, "compressionQuality" to 80))
        commands("captureController_2", "needSplash" to "false", "open" to null)
        // capture "true" analyses the picture, giving the code as "result" and a file named after
        // it; "false" below gives a plain photo named ocrPic_ and a null result.
        val analysed = call("captureController_2", "capture", "true")
        assertTrue(waitFor(20_000) { analysed.value !== NO_REPLY })
        val a = analysed.value as Map<*, *>
        assertEquals(QR, a["result"])
        assertTrue(File(a["path"] as String).let { it.length() > 0 && it.name.startsWith("${QR}_") })
        val photo = call("captureController_2", "capture", "false")
        assertTrue(waitFor(20_000) { photo.value !== NO_REPLY })
        val p = photo.value as Map<*, *>
        assertEquals(null, p["result"])
        assertTrue(File(p["path"] as String).let { it.length() > 0 && it.name.startsWith("ocrPic_") })
        commands("captureController_2", "enableTorch" to "true", "close" to null)
    }

    /** The video view as Dart opens it; Dart's handler keeps the calls the view makes. */
    private fun videoView(id: Int, calls: MutableList<MethodCall>): RecordButton {
        // The video view needs RECORD_AUDIO granted before it is created.
        grant(Manifest.permission.RECORD_AUDIO)
        draw(frame, qr = QR)
        val v = view("jt_videoView", id, mapOf("text" to "Hold to record"))
        assertEquals("Hold to record", v.findViewById<TextView>(R.id.tvBtnText).text.toString())
        // Records each call the view makes and replies null, so the view's calls to Dart complete.
        dart.dartSetMessageHandler("videoController_$id") { m, reply -> calls.add(codec.decodeMethodCall(m!!)); reply.reply(null) }
        return v.findViewById(R.id.record_btn)
    }

    @Test
    fun videoViewSendsSavedRecordingToDart() {
        val calls = Collections.synchronizedList(mutableListOf<MethodCall>())
        val button = videoView(3, calls)
        commands("videoController_3", "setDuration" to "5")
        // A hold of exactly the minimum record time, which must still keep the recording.
        hold(button, RecordButton.MIN_RECORD_MS)
        assertTrue(waitFor(20_000) { calls.isNotEmpty() })
        assertEquals("videoResult", calls[0].method)
        val video = File((calls[0].arguments as Map<*, *>)["video"] as String)
        // The saved video is written to the external cache directory and starts with the bytes
        // RIFF.
        assertEquals(activity.externalCacheDir, video.parentFile)
        assertEquals("RIFF", String(video.readBytes(), 0, 4))
        commands("videoController_3", "close" to null)
    }

    @Test
    fun videoViewReleasesItsCameraWhenDisposed() {
        grant(Manifest.permission.RECORD_AUDIO)
        val before = cameraThreads()
        // Created straight from the factory, with no params and no idle, so the camera thread is
        // awaited rather than assumed.
        val video = activity.flutterEngine!!.getPlatformViewFactory("jt_videoView")!!.create(activity, 7, null)
        activity.addContentView(video.view, ViewGroup.LayoutParams(-1, -1))
        assertTrue(waitFor(5000) { (cameraThreads() - before).isNotEmpty() })
        video.dispose()
        // Disposing the view must end the thread it started.
        assertTrue(waitFor(5000) { (cameraThreads() - before).isEmpty() })
    }

    /** A press shorter than the minimum keeps no video; a held press ends at the duration limit. */
    @Test
    fun videoViewDropsAShortPressAndEndsAtTheDurationLimit() {
        val calls = Collections.synchronizedList(mutableListOf<MethodCall>())
        val button = videoView(6, calls)
        // 300 ms is below the minimum, so no call reaches Dart and no .mp4 is left in the cache;
        // waitFor with false simply waits one second.
        hold(button, 300)
        waitFor(1000) { false }
        assertTrue(calls.isEmpty())
        assertTrue(activity.externalCacheDir!!.list()!!.none { it.endsWith(".mp4") })
        call("videoController_6", "setDuration", "2")
        // The finger is never lifted, so a result arriving can only come from the 2 s duration
        // limit.
        hold(button, 2000, lift = false)
        assertTrue(waitFor(20_000) { calls.isNotEmpty() })
    }

    @Test
    fun scanObjViewSendsWaybillEventAndAnalysesFiles() {
        draw(frame, code = CODE)
        view("jt_scanObjView", 4)
        val events = listen("scanObjResult_4")
        commands("scanObjController_4", "startScanAnalysis" to null)
        // Advances the main looper's clock by 200 ms, so delayed work the view posted runs.
        looper.idleFor(Duration.ofMillis(200))
        assertTrue(waitFor(20_000) { events.isNotEmpty() })
        val e = events[0] as Map<*, *>
        assertEquals(CODE, e["code"])
        assertEquals(CODE, e["barCodeList"])
        assertTrue(File(e["bitmap"] as String).name.startsWith("${CODE}_"))
        val analysed = call("scanObjController_4", "fileAnalysis", frame.path)
        assertTrue(waitFor(20_000) { analysed.value !== NO_REPLY })
        assertEquals(mapOf("code" to CODE, "barCodeList" to CODE, "bitmap" to frame.path), analysed.value)
        // A file that holds text, not an image, makes fileAnalysis fail with error code "1".
        val failed = call("scanObjController_4", "fileAnalysis", tmp.newFile("bad.png").apply { writeText("not a picture") }.path)
        assertTrue(waitFor(20_000) { failed.value !== NO_REPLY })
        assertEquals("1", (failed.value as FlutterException).code)
        commands("scanObjController_4", "parseFinish" to null, "setScanConfig" to "1", "openTextParse" to "false", "setMaxParseCount" to "2",
            "resetEmptyParse" to null, "setReturnObjWhenWaybillEmpty" to "true", "needSplash" to "true", "enableTorch" to "true", "close" to null, "open" to "false")
    }

    /** The photo reads the text once asked to; without a waybill it gives up with the picture only. */
    @Test
    fun scanObjViewPhotoReadsTextOrGivesUpWithThePictureOnly() {
        draw(frame, code = CODE, text = "PARCEL 42")
        view("jt_scanObjView", 5)
        // Text reading is switched on before the capture, so the reply has a textList holding the
        // drawn text.
        call("scanObjController_5", "openTextParse", "true")
        val photo = call("scanObjController_5", "captureAnalysis")
        assertTrue(waitFor(30_000) { photo.value !== NO_REPLY })
        val read = photo.value as Map<*, *>
        assertEquals(CODE, read["code"])
        assertTrue(read.toString(), read["textList"].toString().contains("PARCEL 42"))

        // A blank frame: no waybill, so with text reading off the reply holds only the picture.
        draw(frame)
        Thread.sleep(500) // frames the camera read before the redraw are delivered first
        call("scanObjController_5", "openTextParse", "false")
        val empty = call("scanObjController_5", "captureAnalysis")
        assertTrue(waitFor(20_000) { empty.value !== NO_REPLY })
        assertEquals(setOf("bitmap"), (empty.value as Map<*, *>).keys)
    }
}
