/*
 * Holds one result from JTOcrManager: raw bytes, a bitmap, barcode and QR lists, or the path of a
 * saved video or picture, tagged with the OCR type that produced it. The recognized text is
 * declared in the class body, so copy, toString and the component functions leave it out, but the
 * hand-written equals and hashCode include it.
 */
package com.obreno.ocr

import android.graphics.Bitmap

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.text.Text

data class AnalyzerResult(
    var byteArray: ByteArray? = null,
    var bitmap: Bitmap? = null,
    var ocrType: JTOcrManager.EOcrType,
    var barcodeList: MutableList<Barcode>? = null,
    var qrcodeList: MutableList<Barcode>? = null,
    var videoPath: String? = null,
    var picturePath: String? = null
) {
    var text: Text? = null

    // Compares the byte array by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AnalyzerResult

        // Copied into a local so the mutable property can be smart-cast to non-null for the
        // comparison.
        val byteArray = byteArray
        if (byteArray != null) {
            // A null array on the other side makes the results unequal.
            val otherByteArray = other.byteArray ?: return false
            if (!byteArray.contentEquals(otherByteArray)) return false
        } else if (other.byteArray != null) return false
        if (bitmap != other.bitmap) return false
        if (ocrType != other.ocrType) return false
        if (barcodeList != other.barcodeList) return false
        if (qrcodeList != other.qrcodeList) return false
        if (videoPath != other.videoPath) return false
        if (picturePath != other.picturePath) return false
        if (text != other.text) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the array by content to match the contentEquals check in equals, so equal results
        // hash alike.
        var result = byteArray?.contentHashCode() ?: 0
        result = 31 * result + (bitmap?.hashCode() ?: 0)
        result = 31 * result + ocrType.hashCode()
        result = 31 * result + (barcodeList?.hashCode() ?: 0)
        result = 31 * result + (qrcodeList?.hashCode() ?: 0)
        result = 31 * result + (videoPath?.hashCode() ?: 0)
        result = 31 * result + (picturePath?.hashCode() ?: 0)
        result = 31 * result + (text?.hashCode() ?: 0)
        return result
    }
}
