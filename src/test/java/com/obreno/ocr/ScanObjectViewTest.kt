/*
 * Checks how ScanObjectView decodes pictures drawn by OcrFrames, both from a file for each scan
 * type and from a camera photo whose frames arrive rotated. fileAnalysis blocks and returns its
 * ScanObjectResult directly, so it runs on a worker thread. takePhotoAnalysis needs init, a bound
 * camera and a main looper that keeps idling until its callback fires.
 */
package com.obreno.ocr

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.fragment.app.FragmentActivity
import com.obreno.ocr.OcrFrames.CODE
import com.obreno.ocr.OcrFrames.QR
import com.obreno.ocr.OcrFrames.camera
import com.obreno.ocr.OcrFrames.draw
import com.obreno.ocr.OcrFrames.waitFor
import com.obreno.ocr.bean.ScanObjectResult
import com.obreno.ocr.view.ScanObjectView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
    /** The decoder's formats per scan type (0: Code-128, 1: QR, else both), through file analysis. */
    @Test
    fun fileAnalysisFormatsPerScanType() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // One picture carries both a QR code and a Code-128 code, so each scan type's result shows
        // which formats it decodes.
        val file = draw(File(OcrFrames.folder(), "codes.jpg.png"), qr = QR, code = CODE)
        val found = (0..2).map { type ->
            val view = ScanObjectView(activity).apply { setScanConfig(type) }
            var result: ScanObjectResult? = null
            // join both waits for the worker and makes its write to result visible to this thread.
            thread { result = view.fileAnalysis(file.path) }.join()
            // File analysis returns only the codes, never a bitmap.
            assertNull(result!!.bitmap)
            result!!.barCodeList!!.map { it.displayValue }.toSet()
        }
        // Scan type 0 finds only the Code-128 value, 1 only the QR value and 2 both.
        assertEquals(listOf(setOf(CODE), setOf(QR), setOf(CODE, QR)), found)
    }

    /** Portrait: the sensor's frames lie on their side with rotation 90; the capture reads and returns them upright. */
    @Test
    fun takePhotoAnalysisTurnsTheFrameUpright() {
        // A 320x130 picture with only the Code-128 code and no text line, decoded back into a
        // Bitmap so it can be rotated.
        val up = draw(File(OcrFrames.folder(), "up.png"), code = CODE).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val folder = OcrFrames.folder()
        File(folder, "f.png").outputStream().use {
            // Rotating by -90 turns the 320x130 picture into a 130x320 frame lying on its side.
            Bitmap.createBitmap(up, 0, 0, up.width, up.height, Matrix().apply { postRotate(-90f) }, true)
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Set before init so the camera picks it up; the finally block clears it so later tests
        // see no rotation.
        System.setProperty("jt.camera.rotation", "90")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val view = ScanObjectView(activity).apply { setScanConfig(0) }
        activity.setContentView(view)
        try {
            view.init(activity)
            // The manager's private mCamera turns non-null only once binding is done, and the
            // capture needs it.
            waitFor { view.cameraXManager?.let { camera(it) } != null }
            var result: ScanObjectResult? = null
            var done = false
            // done is kept apart from result so that a null result still ends the wait.
            view.takePhotoAnalysis { result = it; done = true }
            waitFor { done }
            assertEquals(listOf(CODE), result?.barCodeList?.map { it.displayValue })
            // A 320x130 bitmap, not 130x320, shows the frame was turned upright before it was
            // returned.
            assertEquals(320 to 130, result!!.bitmap!!.width to result!!.bitmap!!.height)
        } finally {
            System.clearProperty("jt.camera.rotation")
            // Closing in finally releases the camera even when an assertion fails.
            view.cameraXManager?.closeCamera()
        }
    }
}
