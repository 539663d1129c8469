/*
 * Bundles what one ML Kit vision pass on an image produced: barcodes, detected objects, labels and
 * recognized text, together with the bitmap.
 */
package com.obreno.ocr.bean

import android.graphics.Bitmap
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.label.ImageLabel
import com.google.mlkit.vision.objects.DetectedObject
import com.google.mlkit.vision.text.Text

data class ScanObjectResult(val barCodeList: List<Barcode>?,
                            val bitmap: Bitmap?,
                            val detectedObjects: List<DetectedObject>?,
                            val imageLabels: List<ImageLabel>?,
                            val textResult: Text?,
) {
}
