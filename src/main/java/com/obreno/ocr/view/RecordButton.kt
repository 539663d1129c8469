/*
 * Turns touches into capture events on the main looper: a down posts startRecord after HOLD_MS, a
 * lift before that cancels it and counts as a tap, and a lift after it ends the recording through
 * finishRecord. startRecord also posts endRecord so the duration limit ends the recording on its
 * own. The pressed and recording flags, written only from touch events and these posted runnables,
 * keep a second touch from starting a second recording. onDraw shows the state and keeps redrawing
 * a progress ring while recording.
 */
package com.obreno.ocr.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Press-and-hold record button. A tap asks for a picture; holding it for [HOLD_MS] starts
 * recording, which ends when the finger lifts or when the duration limit is reached. A recording
 * shorter than [MIN_RECORD_MS] is reported as too short.
 */
class RecordButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    interface CaptureListener {
        fun takePictures()
        fun recordShort(time: Long)
        fun recordStart()
        fun recordEnd(time: Long)
        fun recordZoom(zoom: Float)
        fun recordError()
    }

    private var listener: CaptureListener? = null
    private var durationMs = 10_000L
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True from a down until its lift, cancel, or the end of the recording it started.
     */
    private var pressed = false
    private var recording = false
    private var recordStartTime = 0L
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arc = RectF()

    private val startRecord = Runnable {
        recording = true
        recordStartTime = SystemClock.uptimeMillis()
        listener?.recordStart()
        mainHandler.postDelayed(endRecord, durationMs)
        invalidate()
    }

    private val endRecord = Runnable { finishRecord() }

    fun setCaptureListener(l: CaptureListener) {
        listener = l
    }

    /** The longest recording, in seconds. */
    fun setDuration(duration: Int) {
        // For example 15 gives 15,000 ms; the default limit is 10 s.
        durationMs = duration * 1000L
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A down while a press or recording is under way is swallowed, so only one
                // recording runs at a time.
                if (pressed || recording) return true
                pressed = true
                mainHandler.postDelayed(startRecord, HOLD_MS)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!pressed) return true
                pressed = false
                // A lift within HOLD_MS removes the pending start, so no recording begins and the
                // press counts as a tap.
                mainHandler.removeCallbacks(startRecord)
                if (recording) {
                    finishRecord()
                } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                    listener?.takePictures()
                }
            }
        }
        return true
    }

    private fun finishRecord() {
        // Both the lift and the endRecord timer can call this; the guard lets only the first one
        // report.
        if (!recording) return
        recording = false
        pressed = false
        // Drops the pending time limit when the finger ends the recording first.
        mainHandler.removeCallbacks(endRecord)
        val time = SystemClock.uptimeMillis() - recordStartTime
        // For example, 700 ms held after the start gives recordShort(700); 1,500 ms gives
        // recordEnd(1500).
        if (time < MIN_RECORD_MS) listener?.recordShort(time) else listener?.recordEnd(time)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = minOf(width, height) / 2f
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
        paint.color = if (recording) Color.RED else Color.LTGRAY
        canvas.drawCircle(width / 2f, height / 2f, radius * 0.7f, paint)
        if (recording) {
            // The ring grows with elapsed time: 5,000 ms into a 10,000 ms limit sweeps 180 degrees
            // from the top.
            val sweep = 360f * (SystemClock.uptimeMillis() - recordStartTime) / durationMs
            arc.set(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = radius * 0.1f
            canvas.drawArc(arc, -90f, sweep.coerceAtMost(360f), false, paint)
            // Redraws every 100 ms while recording; once recording is false the loop stops by
            // itself.
            postInvalidateDelayed(100)
        }
    }

    companion object {
        const val HOLD_MS = 300L
        const val MIN_RECORD_MS = 1000L
    }
}
