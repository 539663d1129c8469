/*
 * Runs JTOcrManager on a camera whose frames come from f.png, which the tests redraw with
 * OcrFrames.draw, optionally with a QR code and/or a barcode. Managers are built through
 * manager(), which applies default options with optimisation off and records each one so the
 * teardown closes its camera. The tests cover the analyzer per ocrType, one-shot capture and the
 * names of saved files, overlay drawing for focus and warnings, the torch, and lens fallback.
 * Overlay checks render the view to a bitmap and count strongly red pixels.
 */
package com.obreno.ocr

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.view.PreviewView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.obreno.ocr.JTOcrManager.EOcrType
import com.obreno.ocr.OcrFrames.CODE
import com.obreno.ocr.OcrFrames.QR
import com.obreno.ocr.OcrFrames.camera
import com.obreno.ocr.OcrFrames.draw
import com.obreno.ocr.OcrFrames.waitFor
import com.obreno.ocr.analyzer.ScanErrorCallBack
import com.obreno.ocr.view.OcrFaceOverlay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JTOcrManagerTest {
    private lateinit var activity: FragmentActivity
    private lateinit var frame: File
    /**
     * Every manager created here, closed after each test.
     */
    private val managers = mutableListOf<JTOcrManager>()

    @Before
    fun setUp() {
        frame = File(OcrFrames.folder(), "f.png")
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = managers.forEach { it.closeCamera() }

    private fun manager(
        liveData: MutableLiveData<AnalyzerResult> = MutableLiveData(),
        overlay: OcrFaceOverlay? = null,
        owner: LifecycleOwner = activity,
        callBack: ScanErrorCallBack? = null,
        set: JTOcrManager.OcrOption.() -> Unit
    ) = JTOcrManager(owner, liveData, PreviewView(activity), overlay, callBack).also {
        // Starts from the default options, turns isOcrOptimize off, then applies the caller's
        // settings.
        it.option = it.getOptionDefault().apply { isOcrOptimize = false; set() }
        managers += it
    }

    @Test
    fun analyzerFollowsOcrType() {
        draw(frame, qr = QR, code = CODE)
        val barcode = MutableLiveData<AnalyzerResult>()
        val failures = AtomicInteger()
        val counting = object : ScanErrorCallBack {
            override fun onFailure(throwable: Throwable?, msg: String?) { failures.incrementAndGet() }
        }
        // In BARCODE mode with delay 0, only the barcode list is expected, and the failure
        // callback must stay at zero.
        manager(barcode, callBack = counting) { ocrType = EOcrType.BARCODE; delay = 0 }.openCamera()
        waitFor { barcode.value?.barcodeList?.isNotEmpty() == true }
        assertEquals(listOf(CODE), barcode.value!!.barcodeList!!.map { it.rawValue })
        Thread.sleep(300) // more frames analysed, none failed
        assertEquals(0, failures.get())
        // Closed here, so the next manager with a Fragment owner starts from a released camera.
        managers.forEach { it.closeCamera() }

        // a Fragment as owner
        val fragment = Fragment()
        // commitNow attaches the fragment before it is used as the lifecycle owner.
        activity.supportFragmentManager.beginTransaction().add(fragment, "ocr").commitNow()
        val qr = MutableLiveData<AnalyzerResult>()
        manager(qr, owner = fragment) { ocrType = EOcrType.QRCODE }.openCamera()
        waitFor { qr.value?.qrcodeList?.isNotEmpty() == true }
        assertEquals(listOf(QR), qr.value!!.qrcodeList!!.map { it.rawValue })
        // QRCODE mode leaves the barcode list and the bytes null.
        assertNull(qr.value!!.barcodeList)
        assertNull(qr.value!!.byteArray)
    }

    /**
     * Takes one picture and analyses it, returning the decoded value and the saved path.
     */
    private fun capture(m: JTOcrManager): Pair<String?, String?> {
        var got: Pair<String?, String?>? = null
        m.analysisFile(onlyTakePic = false, takeAndAnalysis = true) { value, path -> got = value to path }
        waitFor { got != null }
        return got!!
    }

    /**
     * CAMERA mode; the helper returns once a camera is bound.
     */
    private fun cameraManager() = manager { ocrType = EOcrType.CAMERA }.also {
        it.openCamera()
        waitFor { camera(it) != null }
    }

    /** As JTCaptureView's captureAnalysis: frames are analysed until one decodes, which is called back once. */
    @Test
    fun captureAnalysisWaitsForAFrameThatDecodes() {
        draw(frame)
        val m = cameraManager()
        var calls = 0
        var hit: Pair<String?, String?>? = null
        // The default analysisFile keeps analysing. A blank frame gives no callback, and once a QR
        // frame appears there is exactly one callback, still one after a further 500 ms.
        m.analysisFile { value, p -> calls++; hit = value to p }
        Thread.sleep(300)
        assertEquals(0, calls)
        draw(frame, qr = QR)
        waitFor { hit != null }
        assertEquals(QR, hit!!.first)
        assertTrue(File(hit!!.second!!).exists())
        Thread.sleep(500)
        assertEquals(1, calls)
    }

    /** Take-and-analyse names the picture "empty" without a code, and saves no code that leaves filesDir. */
    @Test
    fun savedFileNames() {
        draw(frame)
        val m = cameraManager()
        // A blank frame gives a null value and a file named empty_<digits>.jpg.
        val (none, empty) = capture(m)
        assertNull(none)
        assertTrue(File(empty!!).name.matches(Regex("empty_\\d+\\.jpg")))
        assertTrue(File(empty).exists())

        // A decoded value containing "../" is still returned, but the path is null and no "escape"
        // file appears beside filesDir.
        draw(frame, qr = "../escape")
        Thread.sleep(200)
        assertEquals("../escape" to null, capture(m))
        assertTrue(activity.filesDir.parentFile!!.listFiles()!!.none { it.name.startsWith("escape") })
    }

    private fun redPixels(view: View): Int {
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // For an overlay whose camera is closed, every pixel must be black.
        assertTrue("black screen", view !is OcrFaceOverlay || view.openCamera || px.all { it == Color.BLACK })
        return px.count { Color.red(it) > 200 && Color.green(it) < 100 }
    }

    @Test
    fun cameraControlsAndOverlay() {
        draw(frame)
        val overlay = OcrFaceOverlay(activity)
        // Measures and lays out the overlay at 240 × 240 by hand, since it is not attached to a
        // window.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY))
        overlay.layout(0, 0, 240, 240)
        redPixels(overlay) // closed: black
        val m = manager(overlay = overlay) { ocrType = EOcrType.QRCODE_BARCODE }
        m.openCamera()
        waitFor { camera(m) != null }
        val camera = camera(m)!!
        assertTrue(overlay.openCamera)
        assertEquals(CameraSelector.LENS_FACING_BACK, camera.cameraInfo.lensFacing)
        waitFor { camera.cameraInfo.cameraState.value?.type == CameraState.Type.OPEN }
        // An open camera with no focus ring or warning draws no red.
        assertEquals(0, redPixels(overlay))

        m.enableTorch(true)
        // A torch state of 1 is CameraX's TorchState.ON.
        waitFor { camera.cameraInfo.torchState.value == 1 }

        // tap-to-focus: the focus ring
        val t = SystemClock.uptimeMillis()
        // A tap at the centre draws the focus ring, which is gone after one second of main-looper
        // time.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120f, 120f, 0))
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 120f, 120f, 0))
        assertTrue(redPixels(overlay) > 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(0, redPixels(overlay))

        // the warning shows, then clears itself after 2 s
        m.setWarnText("WARN")
        assertTrue(redPixels(overlay) > 0)
        // Waits real time past the 2 s, then drains the main looper so the clearing callback runs.
        Thread.sleep(2300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, redPixels(overlay))

        m.closeCamera()
        redPixels(overlay) // black again
        waitFor { camera.cameraInfo.cameraState.value?.type == CameraState.Type.CLOSED }
    }

    @Test
    fun missingCameraFallsBackToTheOther() {
        draw(frame)
        val m = manager { ocrType = EOcrType.CAMERA }
        // With the lens property set to "back", a request for the front camera binds the back
        // lens. With "front", a request for the back camera ends up on the front lens.
        System.setProperty("jt.camera.lenses", "back")
        m.openCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
        waitFor { camera(m) != null }
        assertEquals(CameraSelector.LENS_FACING_BACK, camera(m)!!.cameraInfo.lensFacing)

        System.setProperty("jt.camera.lenses", "front")
        m.openCamera(CameraSelector.DEFAULT_BACK_CAMERA)
        waitFor { camera(m)!!.cameraInfo.lensFacing == CameraSelector.LENS_FACING_FRONT }
    }
}
