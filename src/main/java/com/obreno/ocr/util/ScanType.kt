/*
 * Maps an integer scan type to ML Kit barcode scanner options that limit detection to Code 128, QR
 * or both.
 */
package com.obreno.ocr.util

import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode

/**
 * 扫码类型
 */
object ScanType {
    /**
     * 扫码类型, 0,一维码，1：二维码, 2:一维码和二维码,  如果要增加其他码，请修改此代码进行设置
     */
    const val SIMPLE = 0
    const val QR = 1
    const val ALL = 2

    /**
     * Any value other than SIMPLE or QR, including ALL and unknown numbers, selects both Code 128
     * and QR.
     */
    fun getBarcodeScannerOptions(scanType: Int): BarcodeScannerOptions {
        return when(scanType){
            SIMPLE -> {
               BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_CODE_128).build()

            }
            QR -> {
                BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()

            }
            else ->
                BarcodeScannerOptions.Builder()
            .setBarcodeFormats( Barcode.FORMAT_CODE_128,Barcode.FORMAT_QR_CODE).build()

        }
    }
}
