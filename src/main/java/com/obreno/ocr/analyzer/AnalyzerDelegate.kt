/*
 * Default IBitmapObtain: converts a camera frame to a Bitmap, optionally cropped, and returns an
 * empty BARCODE result without running any detector.
 */
package com.obreno.ocr.analyzer

import android.graphics.Bitmap
import android.graphics.Rect

import androidx.camera.core.ImageProxy

import com.google.mlkit.vision.common.InputImage
import com.obreno.ocr.AnalyzerResult
import com.obreno.ocr.JTOcrManager
import com.obreno.ocr.util.BitmapUtils

class AnalyzerDelegate : IBitmapObtain {
    override fun onBitmapObtain(imgProxy: ImageProxy, rect: Rect?): Bitmap? {
        return BitmapUtils.getBitmap(imgProxy)?.let { bitmap ->
            if (null == rect) bitmap
            else {
                // Keeps full width and rows 0 up to rect.bottom, then recycles the source, e.g.
                // 640x480 with bottom 200 gives 640x200.
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, rect.bottom)
                    .also { bitmap.recycle() }
            }
        }
    }

    override fun onAnalyzer(inputImage: InputImage): AnalyzerResult =
        AnalyzerResult(ocrType = JTOcrManager.EOcrType.BARCODE)
}
