/*
 * Draws a bar from the left edge whose width is the stored percentage of the view width.
 * setWebProgress and setColor change that state and invalidate, so onDraw repaints. The height
 * comes from the companion's dp default unless the parent constrains it.
 */
package com.zenvetix.android.sandbox.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The page-load progress line drawn at the top of the web container.
 */
class WebProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(WEB_PROGRESS_COLOR) }

    private var progress = 0

    /** newProgress in percent (0..100). */
    fun setWebProgress(newProgress: Int) {
        // Out-of-range values are clamped: 120 draws the full width, -5 draws nothing.
        progress = newProgress.coerceIn(0, 100)
        invalidate()
    }

    /** color as "#RRGGBB" or "#AARRGGBB". */
    fun setColor(color: String) {
        paint.color = Color.parseColor(color)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, 3 dp at density 2.75 is 8.25, truncated to 8 px.
        val height = (WEB_PROGRESS_DEFAULT_HEIGHT * resources.displayMetrics.density).toInt()
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        // For example, width 1080 at 40 percent fills 0 to 432 px.
        canvas.drawRect(0f, 0f, width * progress / 100f, height.toFloat(), paint)
    }

    /**
     * Mutable defaults. The color is read when a view is created and the height on each measure,
     * so a change reaches only views created or measured afterwards.
     */
    companion object {
        /** Height of the line in dp. */
        @JvmField
        var WEB_PROGRESS_DEFAULT_HEIGHT = 3

        @JvmField
        var WEB_PROGRESS_COLOR = "#E6262C"
    }
}
