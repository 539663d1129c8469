/*
 * Same flow as the barcode analyzer but limited to QR codes by default, storing hits in qrcodeList
 * and tagging the result QRCODE.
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
 * 仅二维码
 */
class QRCodeAnalyzerImpl(
    private val option: BarcodeScannerOptions = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(
            Barcode.FORMAT_QR_CODE
        )
        .build()
) : IBitmapObtain by AnalyzerDelegate() {

    /**
     * Created on the first onAnalyzer call and reused for every later frame of this instance.
     */
    private val mScanner: BarcodeScanner by lazy { BarcodeScanning.getClient(option) }
    override fun onAnalyzer(inputImage: InputImage): AnalyzerResult {
        val task: Task<MutableList<Barcode>> =
            mScanner.process(inputImage)
        // Blocks until ML Kit finishes; a detection failure is thrown from here instead of coming
        // back as an empty list.
        val list = Tasks.await(task)
        return AnalyzerResult(ocrType = JTOcrManager.EOcrType.QRCODE).apply {
            qrcodeList = list
        }
    }
}
