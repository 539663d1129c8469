package com.obreno.ocr.util

import android.content.Context
import android.graphics.Bitmap
import android.media.Image

/**
 * Turns a YUV_420_888 [Image] into ARGB pixels of a bitmap of the same size, in plain code
 * (full-range BT.601, as camera frames are), reading each plane by its row and pixel stride.
 */
class YuvToRgbConverter(context: Context) {

    fun yuvToRgb(image: Image, output: Bitmap) {
        convert(image, output)
    }

    companion object {
        fun convert(image: Image, output: Bitmap) {
            val width = minOf(image.width, output.width)
            val height = minOf(image.height, output.height)
            val (yPlane, uPlane, vPlane) = image.planes
            val yBuf = yPlane.buffer
            val uBuf = uPlane.buffer
            val vBuf = vPlane.buffer
            val argb = IntArray(width * height)
            for (row in 0 until height) {
                for (col in 0 until width) {
                    val y = yBuf.get(row * yPlane.rowStride + col * yPlane.pixelStride).toInt() and 0xff
                    val u = (uBuf.get((row / 2) * uPlane.rowStride + (col / 2) * uPlane.pixelStride).toInt() and 0xff) - 128
                    val v = (vBuf.get((row / 2) * vPlane.rowStride + (col / 2) * vPlane.pixelStride).toInt() and 0xff) - 128
                    val r = (y + 1.402f * v).toInt().coerceIn(0, 255)
                    val g = (y - 0.344136f * u - 0.714136f * v).toInt().coerceIn(0, 255)
                    val b = (y + 1.772f * u).toInt().coerceIn(0, 255)
                    argb[row * width + col] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
            output.setPixels(argb, 0, width, 0, 0, width, height)
        }
    }
}
