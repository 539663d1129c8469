package com.obreno.ocr.util

import android.graphics.Bitmap
import android.graphics.ImageFormat
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream

object BitmapUtils {
    /**
     * The frame as an ARGB bitmap in the camera's orientation, or null when the frame has no
     * YUV_420_888 image.
     */
    fun getBitmap(imgProxy: ImageProxy): Bitmap? {
        val image = imgProxy.image ?: return null
        if (image.format != ImageFormat.YUV_420_888) return null
        return Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888).also {
            YuvToRgbConverter.convert(image, it)
        }
    }

    /**
     * The frame encoded as JPEG bytes (quality 90), or null when it cannot be converted.
     */
    fun getBitmapByteArray(imgProxy: ImageProxy): ByteArray? {
        val bitmap = getBitmap(imgProxy) ?: return null
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        bitmap.recycle()
        return out.toByteArray()
    }
}
