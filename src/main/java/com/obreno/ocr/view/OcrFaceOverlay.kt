/*
 * Draws a view meant to sit over a camera preview: a black fill while openCamera is false,
 * otherwise a centred warning line near the top and a shrinking pair of focus circles. Setting
 * warnStr re-measures the text paint and starts a 2-second coroutine that clears the text and
 * redraws. Touches are consumed and filtered into single-finger taps, which are reported through
 * overlayClickListener. The caller may then call focusMetering to animate circles at that point.
 */
package com.obreno.ocr.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.obreno.ocr.R
import com.obreno.ocr.util.SizeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.sqrt

/**
 * 摄像头预览上层的遮罩视图：绘制警告文案和点击对焦圈。
 *
 * <com.obreno.ocr.view.OcrFaceOverlay app:warnColor="#f00"/>
 */
class OcrFaceOverlay : View {

    //预览模式下点击拍照时使用业务
    var overlayClickListener : ((x: Float, y: Float) -> Unit)? = null

    /**
     * 是否打开摄像头()
     */
    var openCamera: Boolean = false
        set(value) {
            field = value
            // postInvalidate lets this be set from any thread; onDraw then switches between the
            // black fill and the overlay.
            postInvalidate();
        }

    /**
     * 警告文案和颜色
     */
    private var _warnStr: String? = null
    private var _warnColor: Int = Color.RED
    private var _warnSize: Float = 14f

    var warnStr: String?
        get() = _warnStr
        set(value) {
            _warnStr = value
            invalidateTextPaintAndMeasurements()
            // Each new warning restarts the 2-second timer, so a message stays until 2 s after the
            // latest assignment.
            startWarnHideJob()
        }

    var warnColor: Int
        get() = _warnColor
        set(value) {
            _warnColor = value
            invalidateTextPaintAndMeasurements()
        }

    var warnSize: Float
        get() = _warnSize
        set(value) {
            _warnSize = value
            invalidateTextPaintAndMeasurements()
        }


    /**
     * 文案相关涂鸦笔
     */
    private val textPaint: TextPaint by lazy {
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            flags = Paint.ANTI_ALIAS_FLAG
            isAntiAlias = true
            textAlign = Paint.Align.LEFT
            style = Paint.Style.FILL_AND_STROKE
        }
    }
    private var textWidth: Float = 0f
    private var textHeight: Float = 0f

    var warnHideJob: Job? = null

    // 延时后清除警告文案
    fun startWarnHideJob() {
        // Cancelling the previous job keeps only the newest timer alive, so an older timer cannot
        // clear a newer message early.
        warnHideJob?.cancel()
        warnHideJob = null
        // A fresh scope on the IO dispatcher is created per call; the job is lazy and is started
        // explicitly below.
        warnHideJob = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
            delay(2000)
            // Writes the backing field rather than warnStr, so clearing does not schedule another
            // timer; postInvalidate is needed because this runs off the main thread.
            _warnStr = null
            postInvalidate()
        }
        warnHideJob?.start()

    }

    /**
     * 内容的宽高
     */
    private var contentWidth = 0
    private var contentHeight = 0


    //用来做预览模式下，外部控制是点击时，对焦画圆用
    private var uselessFocusAnimX = 0f
    private var uselessFocusAnimY = 0f
    private var uselessFocusAnimSize = 0f
    private val focusPaint: TextPaint by lazy {
        TextPaint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            isAntiAlias = true
            textAlign = Paint.Align.LEFT
            style = Paint.Style.STROKE
            color = Color.RED
            textSize = SizeUtils.dp2px(15f)
        }
    }
    var uselessAnimHeight = 600    //最好能根据预览视图的高度计算结算

    private val uselessFocusAnim: ValueAnimator =
        ValueAnimator.ofFloat(1f, 0f).apply {

            interpolator = DecelerateInterpolator()
            duration = 600
            repeatMode = ValueAnimator.RESTART
            repeatCount = 0
            addUpdateListener {
                val value = it.animatedValue //当前value
                // The radius goes from 100 down to 0 over 600 ms with deceleration; at animated
                // value 0.4 the outer ring is 40 and the inner ring 20, and the final value 0
                // makes drawFocusMetering draw nothing.
                uselessFocusAnimSize = value.toString().toFloat() * 100
                //更新view 在线程中通过postInvalidate()
                invalidate()
            }
        }

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.OcrFaceOverlay, defStyle, 0
        )

        _warnStr = typedArray.getString(
            R.styleable.OcrFaceOverlay_warnStr
        )

        // Attributes missing from XML fall back to the current field values, Color.RED and 14f;
        // getDimension returns pixels, so a size given in sp or dp is converted.
        _warnColor = typedArray.getColor(
            R.styleable.OcrFaceOverlay_warnColor,
            warnColor
        )

        _warnSize = typedArray.getDimension(
            R.styleable.OcrFaceOverlay_warnSize,
            warnSize
        )



        // The TypedArray must be recycled once reading is done, so every attribute is read before
        // this.
        typedArray.recycle()

        // Update the TextPaint and text measurements
        invalidateTextPaintAndMeasurements()

    }

    private fun invalidateTextPaintAndMeasurements() {

        textPaint.apply {
            textSize = warnSize
            color = warnColor
            // With no warning string the measured width is 0.
            textWidth = _warnStr?.run {
                measureText(this)
            } ?: run {
                0f
            }
            // The height taken is the font's bottom metric, not the full line height.
            textHeight = fontMetrics.bottom
            // Sets the paint's background colour to a faint dark grey with alpha 30.
            bgColor = Color.argb(30, 30, 30, 30)
        }
        postInvalidate()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The content area is the view size minus padding; for example, width 1080 with 24 px
        // padding on each side gives 1040.
        contentWidth = width - (paddingLeft + paddingRight)
        contentHeight = height - (paddingTop + paddingBottom)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With the camera closed, only black is drawn, with no warning and no focus circles.
        if (!openCamera) {//如果摄像头为关闭状态只绘制黑底背景
            canvas.drawColor(Color.BLACK)
            return;
        }
        _warnStr?.let {
            canvas.save()
            // Shifts the text down by the text size plus the top padding; save and restore keep
            // this offset away from the focus circles drawn afterwards.
            canvas.translate(0f, warnSize + paddingTop)
            // Create the text layout
            val textLayout =
                StaticLayout(
                    it, textPaint,
                    width, Layout.Alignment.ALIGN_CENTER, 1f, 0.0f, false
                )
            // Lines are centred across the full view width, and long warnings wrap.
            textLayout.draw(canvas)
            canvas.restore()
        }

        drawFocusMetering(canvas)
    }

    /**
     * Lift-off事件（ACTION_UP）在tap的超时时间之内发生，且手指移动距离未超出限定值时，视为点击。
     */
    companion object {
        /**
         * tap的超时时间
         */
        private const val HOVER_TAP_TIMEOUT = 150

        /**
         * 手指移动距离
         */
        private const val HOVER_TAP_SLOP = 20
    }

    /**
     * Tap-tracking state, set on ACTION_DOWN and checked on the later MOVE and UP events of the
     * same gesture.
     */
    private var isClickTap = false
    private var mDownX = 0f
    private var mDownY = 0f
    private var mLastHoveTapTime = 0L

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (null == event) {
            return super.onTouchEvent(event)
        }

        handlePreviewViewClickTap(event)

        // Consuming every event, including ACTION_DOWN, is what makes Android deliver the MOVE and
        // UP events of the gesture.
        return true

    }

    private fun handlePreviewViewClickTap(moveEvent: MotionEvent) {
        // Gestures with more than one pointer are ignored for tap detection.
        if (moveEvent.pointerCount != 1) {
            return
        }
        when (moveEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                isClickTap = true
                mDownX = moveEvent.x
                mDownY = moveEvent.y
                mLastHoveTapTime = System.currentTimeMillis()
            }
            MotionEvent.ACTION_UP -> if (isClickTap) {
                // Fires only if the finger lifts within 150 ms: down at 1000 ms and up at 1120 ms
                // fires because 1150 > 1120, while up at 1200 ms does not.
                if (mLastHoveTapTime + HOVER_TAP_TIMEOUT > System.currentTimeMillis()) {
                    overlayClickListener?.invoke(moveEvent.x, moveEvent.y)
                }
            }
            // Re-evaluated on every move, so drifting past 20 px and coming back within it counts
            // as a tap again; a 15 px offset keeps the tap, 25 px clears it.
            MotionEvent.ACTION_MOVE -> isClickTap =
                distance(mDownX, mDownY, moveEvent.x, moveEvent.y) < HOVER_TAP_SLOP
            else -> {
            }
        }
    }

    //点击控件时，画一个发光的，慢慢缩小就看不见的圈
    fun focusMetering(x: Float, y: Float) {
        // Starting the animator while it runs restarts it from 1, so the circles jump to the new
        // point at full size.
        uselessFocusAnimX = x
        uselessFocusAnimY = y
        uselessFocusAnim.start()
    }

    private fun drawFocusMetering(canvas: Canvas) {
        // A zero radius means no animation has run yet or the last one has finished.
        if (uselessFocusAnimSize == 0f) {
            return
        }
        // The outer ring is drawn at the full animated radius and the inner ring at half of it.
        canvas.drawCircle(
            uselessFocusAnimX,
            uselessFocusAnimY,
            uselessFocusAnimSize,
            focusPaint
        )
        canvas.drawCircle(
            uselessFocusAnimX,
            uselessFocusAnimY,
            uselessFocusAnimSize * 0.5f,
            focusPaint
        )

    }

    private fun distance(aX: Float, aY: Float, bX: Float, bY: Float): Float {
        val dx = aX - bX
        val dy = aY - bY
        // Euclidean distance; the points (0,0) and (3,4) are 5 apart.
        return sqrt(dx * dx + dy * dy)
    }
}
