/*
 * Decodes CODE_128, CODE_93, CODE_39 and QR codes in one ML Kit pass by default, tagging the
 * result QRCODE_BARCODE; QR hits land in barcodeList together with linear codes, not in
 * qrcodeList.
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

/**
 * 统一解析
 */
class QrcodeBarcodeAnalyzerImpl(
    private val option: BarcodeScannerOptions = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(
            Barcode.FORMAT_CODE_128,
            Barcode.FORMAT_CODE_93,
            Barcode.FORMAT_CODE_39,
            Barcode.FORMAT_QR_CODE
        )
        .build(),

    ) : IBitmapObtain by AnalyzerDelegate() {
    private val mScanner: BarcodeScanner by lazy {
        BarcodeScanning.getClient(option)
    }

    /**
     * Runs synchronously: process starts detection and Tasks.await blocks until it completes, so
     * it cannot be called from the main thread.
     */
    override fun onAnalyzer(inputImage: InputImage): AnalyzerResult {
        val task: Task<MutableList<Barcode>> =
            mScanner.process(inputImage)
        val list = Tasks.await(task)
        return AnalyzerResult(ocrType = JTOcrManager.EOcrType.QRCODE_BARCODE).apply {
            barcodeList = list
        }
    }
}
