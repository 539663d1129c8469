/*
 * Contract for analyzers: convert a camera frame to a Bitmap, optionally cropped by rect, and
 * decode an InputImage.
 */
package com.obreno.ocr.analyzer

import android.graphics.Bitmap
import android.graphics.Rect

import androidx.camera.core.ImageProxy

import com.google.mlkit.vision.common.InputImage
import com.obreno.ocr.AnalyzerResult

interface IBitmapObtain {
    fun onBitmapObtain(imgProxy: ImageProxy,rect: Rect?= null): Bitmap?
    fun onAnalyzer(inputImage: InputImage): AnalyzerResult
}
