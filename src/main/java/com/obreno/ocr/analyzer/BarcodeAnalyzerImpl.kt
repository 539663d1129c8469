/*
 * Decodes CODE_128 and CODE_39 by default with ML Kit, reusing the delegate's frame-to-bitmap
 * step; the scanner client is built from the constructor options on first analysis.
 */
package com.obreno.ocr.analyzer

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.obreno.ocr.AnalyzerResult
import com.obreno.ocr.JTOcrManager

class BarcodeAnalyzerImpl(private val option: BarcodeScannerOptions = BarcodeScannerOptions.Builder()
    .setBarcodeFormats(
        Barcode.FORMAT_CODE_128,
        Barcode.FORMAT_CODE_39,
    )
    .build(),

) : IBitmapObtain by AnalyzerDelegate() {
    private val mScanner: BarcodeScanner by lazy {
        BarcodeScanning.getClient(option)
    }

    override fun onAnalyzer(inputImage: InputImage): AnalyzerResult {
        val task: Task<MutableList<Barcode>> =
            mScanner.process(inputImage)
        // Tasks.await blocks until detection ends and rethrows a failure wrapped in
        // ExecutionException, so this must run off the main thread, e.g. on AnalyzerExecutor.
        val list = Tasks.await(task)
        return AnalyzerResult(ocrType = JTOcrManager.EOcrType.BARCODE).apply {
            barcodeList = list
        }
    }
}
