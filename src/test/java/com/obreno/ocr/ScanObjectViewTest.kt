package com.obreno.ocr

import android.app.Application
import androidx.fragment.app.FragmentActivity
import com.obreno.ocr.OcrFrames.CODE
import com.obreno.ocr.OcrFrames.QR
import com.obreno.ocr.OcrFrames.draw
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
        val file = draw(File(OcrFrames.folder(), "codes.jpg.png"), qr = QR, code = CODE)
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
