/*
 * Runs ML Kit text recognition on an image and returns the recognized text with the image's bitmap
 * in an AnalyzerResult tagged TEXT. The recognizer is built lazily from the constructor options,
 * and IBitmapObtain is delegated to AnalyzerDelegate.
 */
package com.obreno.ocr.analyzer

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.obreno.ocr.AnalyzerResult
import com.obreno.ocr.JTOcrManager

class TextAnalyzerImpl(
    private val option: TextRecognizerOptionsInterface = TextRecognizerOptions.DEFAULT_OPTIONS
) : IBitmapObtain by AnalyzerDelegate() {

    /**
     * Created on the first onAnalyzer call and reused for every later image.
     */
    private val mTextRecognizer: TextRecognizer by lazy {
        TextRecognition.getClient(option)
    }

    override fun onAnalyzer(inputImage: InputImage): AnalyzerResult {
        // May be null; it is passed to the result unchanged.
        val bitmap: Bitmap? = inputImage.bitmapInternal
        // Blocks the analyzer thread until recognition completes
        val task: Task<Text> = mTextRecognizer.process(inputImage)
        // Tasks.await throws if recognition fails, and also throws when called on the main thread.
        val text: Text = Tasks.await(task)
        val result = AnalyzerResult(bitmap = bitmap, ocrType = JTOcrManager.EOcrType.TEXT)
        result.text = text
        return result
    }
}
