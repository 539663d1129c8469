package com.obreno.ocr

import android.app.Application
import androidx.fragment.app.FragmentActivity
import com.obreno.ocr.OcrFrames.CODE
import com.obreno.ocr.OcrFrames.QR
import com.obreno.ocr.OcrFrames.camera
import com.obreno.ocr.OcrFrames.draw
import com.obreno.ocr.OcrFrames.waitFor
import com.obreno.ocr.bean.ScanObjectResult
import com.obreno.ocr.view.ScanObjectView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanObjectViewTest {
    private lateinit var activity: FragmentActivity
    private lateinit var frame: File
    private val views = mutableListOf<ScanObjectView>()

    @Before
    fun setUp() {
        frame = File(OcrFrames.folder(), "f.png")
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = views.forEach { it.cameraXManager?.closeCamera() }

    /** As JTScanObjView: the view in a layout, init(owner), then the camera is open. */
    private fun openView(): ScanObjectView {
        val view = ScanObjectView(activity)
        views += view
        activity.setContentView(view)
        view.init(activity)
        waitFor { view.cameraXManager?.let { camera(it) } != null }
        return view
    }

    @Test
    fun takePhotoGivesWaybillAndText() {
        draw(frame, code = CODE, text = "PARCEL 42")
        val view = openView()
        view.openTextParse(true)
        var photo: ScanObjectResult? = null
        view.takePhotoAnalysis { photo = it }
        waitFor(30_000) { photo != null }
        with(photo!!) {
            assertEquals(CODE, barCodeList!![0].displayValue)
            assertNotNull(bitmap)
            val lines = textResult!!.textBlocks.flatMap { it.lines }.map { it.text }
            assertTrue(lines.toString(), lines.any { it.contains("PARCEL 42") })
        }
    }

    /** Without a waybill, the Nth frame ends the photo with the picture only. */
    @Test
    fun takePhotoGivesUpAfterMaxFrames() {
        draw(frame)
        val view = openView()
        view.setMaxParseCount(3)
        view.setReturnObjWhenWaybillEmpty(true)
        var photo: ScanObjectResult? = null
        view.takePhotoAnalysis { photo = it }
        waitFor { photo != null }
        assertNull(photo!!.barCodeList)
        assertNotNull(photo!!.bitmap)
    }

    /** The decoder's formats per scan type (0: Code-128, 1: QR, else both), through file analysis. */
    @Test
    fun fileAnalysisFormatsPerScanType() {
        val file = draw(File(frame.parentFile, "codes.jpg.png"), qr = QR, code = CODE)
        val found = (0..2).map { type ->
            val view = ScanObjectView(activity).apply { setScanConfig(type) }
            var result: ScanObjectResult? = null
            thread { result = view.fileAnalysis(file.path) }.join()
            assertNull(result!!.bitmap)
            result!!.barCodeList!!.map { it.displayValue }.toSet()
        }
        assertEquals(listOf(setOf(CODE), setOf(QR), setOf(CODE, QR)), found)
    }
}
