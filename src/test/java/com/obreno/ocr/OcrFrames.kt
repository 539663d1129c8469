package com.obreno.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.camera.core.Camera
import com.google.zxing.BarcodeFormat
import com.obreno.ocr.view.RecordButton
import com.google.zxing.MultiFormatWriter
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Test frames for the file camera (jt.camera.frames), drawn in code. */
object OcrFrames {
    const val QR = "QR-HELLO"
    const val CODE = "JT2024"

    /** A fresh frame folder that the camera stand-in reads. */
    fun folder(): File = Files.createTempDirectory("frames").toFile().also {
        System.setProperty("jt.camera.frames", it.path)
        System.setProperty("jt.camera.fps", "20")
        System.clearProperty("jt.camera.lenses")
    }

    /** 320x130 white picture with a QR code (left), a Code-128 code (right) and/or a line of text (below). */
    fun draw(file: File, qr: String? = null, code: String? = null, text: String? = null): File {
        val bmp = Bitmap.createBitmap(320, if (text == null) 130 else 170, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        qr?.let { put(bmp, it, BarcodeFormat.QR_CODE, 5, 15, 100, 100) }
        code?.let { put(bmp, it, BarcodeFormat.CODE_128, 115, 15, 200, 80) }
        text?.let {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 28f }
            canvas.drawText(it, 20f, 155f, paint)
        }
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        tmp.renameTo(file)
        return file
    }

    private fun put(bmp: Bitmap, value: String, format: BarcodeFormat, x: Int, y: Int, w: Int, h: Int) {
        val m = MultiFormatWriter().encode(value, format, w, h)
        for (i in 0 until m.width) for (j in 0 until m.height) {
            if (m.get(i, j)) bmp.setPixel(x + i, y + j, Color.BLACK)
        }
    }

    /** Runs the main looper until [done] holds (the camera and detectors work on other threads). */
    fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Holds the button until recording runs (frames arrive in real time), millis more on the looper clock, then lifts unless told not to. */
    fun hold(button: RecordButton, millis: Long, lift: Boolean = true) {
        val looper = shadowOf(Looper.getMainLooper())
        val t = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        looper.idleFor(Duration.ofMillis(RecordButton.HOLD_MS))
        Thread.sleep(1000) // frames reach the recording
        looper.idleFor(Duration.ofMillis(millis))
        if (lift) button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    fun camera(manager: JTOcrManager): Camera? =
        JTOcrManager::class.java.getDeclaredField("mCamera").apply { isAccessible = true }.get(manager) as Camera?
}
