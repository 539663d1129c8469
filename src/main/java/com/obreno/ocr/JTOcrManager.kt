/*
 * Runs a CameraX session for code scanning, text recognition, photo capture and video recording,
 * and publishes results through the LiveData passed in. openCamera gets the camera provider
 * asynchronously, picks a camera that is present and calls bindCameraUseCases, which binds a
 * Preview plus either a VideoCapture or an ImageAnalysis depending on option.ocrType. For scan
 * types, startImageAnalysis runs each frame through the analyzer chosen from the option inside a
 * lifecycle coroutine and posts an AnalyzerResult. analysisFile swaps in its own frame analyzer to
 * grab one frame, optionally decode a barcode, and save that frame to a file. The option, the
 * bound use cases, the focus timer and the analyzing flag are shared by all of these calls, so
 * focus, analysis and recording do nothing until openCamera has bound a camera.
 */
package com.obreno.ocr

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.Image
import android.util.Size
import android.view.Surface
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.MeteringPoint
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview
import androidx.camera.core.VideoCapture
import androidx.camera.core.impl.utils.executor.CameraXExecutors
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.window.layout.WindowMetricsCalculator
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.ImageConvertUtils
import com.obreno.ocr.analyzer.AnalyzerDelegate
import com.obreno.ocr.analyzer.AnalyzerExecutor
import com.obreno.ocr.analyzer.BarcodeAnalyzerImpl
import com.obreno.ocr.analyzer.IBitmapObtain
import com.obreno.ocr.analyzer.QRCodeAnalyzerImpl
import com.obreno.ocr.analyzer.QrcodeBarcodeAnalyzerImpl
import com.obreno.ocr.analyzer.ScanErrorCallBack
import com.obreno.ocr.analyzer.TextAnalyzerImpl
import com.obreno.ocr.util.BitmapUtils
import com.obreno.ocr.util.FileUtils
import com.obreno.ocr.util.OcrLog
import com.obreno.ocr.util.YuvToRgbConverter
import com.obreno.ocr.view.OcrFaceOverlay
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * owner must be a Fragment attached to an Activity, or an Activity itself, because mContext and
 * mScreenMetrics cast it that way; analysis coroutines and focus-timer launches also run in its
 * lifecycle scope.
 */
class JTOcrManager(
    private val owner: LifecycleOwner,
    private val liveData: MutableLiveData<AnalyzerResult>,
    private val previewView: PreviewView,
    private val previewOverlay: OcrFaceOverlay? = null,
    private val callBack: ScanErrorCallBack? = null
) {
    private var preview: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var mCamera: Camera? = null
    private var mCameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    private var mCameraProvider: ProcessCameraProvider? = null
    /**
     * Set only when the VIDEO type is bound; startRecord and stopRecord do nothing while it is
     * null.
     */
    private var mVideoCapture: VideoCapture? = null
    /**
     * When false, openCamera and startImageAnalysis return at once; use cases that are already
     * bound are left as they are.
     */
    var enable = true
    /**
     * Set by cancelRecord and read in onVideoSaved, which then deletes the file instead of posting
     * it.
     */
    private var isAbandonVideo: Boolean = false

    /**
     * Resolved once, on first use; for a Fragment the !! throws if it is not attached to an
     * activity at that moment.
     */
    val mContext by lazy {
        if (owner is Fragment) {
            owner.activity!!
        } else {
            owner as Context
        }
    }
    /**
     * Picked once, from option.ocrType at the first frame that uses it; changing ocrType
     * afterwards keeps the first analyzer.
     */
    private val mAnalyzerImpl: IBitmapObtain by lazy {
        when (option.ocrType) {
            EOcrType.BARCODE -> BarcodeAnalyzerImpl()
            EOcrType.QRCODE_BARCODE -> QrcodeBarcodeAnalyzerImpl()
            EOcrType.QRCODE -> QRCodeAnalyzerImpl()
            EOcrType.VIDEO -> AnalyzerDelegate()
            EOcrType.CAMERA -> QrcodeBarcodeAnalyzerImpl() // 暂时这里不用, 用的是拍照
            EOcrType.TEXT -> TextAnalyzerImpl()
        }
    }
    private val yuvToRgbConverter by lazy {
        YuvToRgbConverter(mContext)
    }
    /**
     * Replaced each time startFocusAndMeteringAuto runs; cancelled by closeCamera and destroy.
     */
    var mFocusTimer: Timer? = null


    /**
     * Copied from the option when a new option is assigned, then overwritten in openCamera by its
     * argument after judgeCameraSelector.
     */
    private var mCameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

    /**
     * Rotation that analysisFile gives InputImage in place of the frame's own rotation: 90 after
     * the default back camera is chosen, 270 for any other selector.
     */
    private var picSaveRotateDegree: Int = 90
    /**
     * One thread, so frames are analysed one at a time; only destroy shuts it down, and
     * closeCamera leaves it running for a later openCamera.
     */
    private val mCameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Needs mContext to be an Activity; computed once, so later window size changes are not picked
     * up here.
     */
    val mScreenMetrics: Rect by lazy {
        val metrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(mContext as Activity)
        metrics.bounds
    }
    /**
     * The initial value is built from the screen size while the object is constructed. Assigning a
     * whole new option copies its cameraSelector; changing fields of the current option (as
     * delay() and enableTakeBitmap() do) does not run this observer.
     */
    var option: OcrOption by Delegates.observable(getOptionDefault()) { p, old, new ->
        mCameraSelector = new.cameraSelector
    }

    /**
     * rect is the crop set on every frame in startImageAnalysis; delay is the pause in
     * milliseconds after a frame that held a code; needByteArray chooses a byte array over a
     * Bitmap when enableTakeBitmap is on.
     */
    data class OcrOption(
        var enableTakeBitmap: Boolean, //如果返回bitmap，那对应图片的高宽如何自定义
        var ocrType: EOcrType,
        var rect: Rect? = null,
        var delay: Long? = 5 * 1000,
        var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA,
        var isOcrOptimize: Boolean = true,
        var needByteArray: Boolean = false, // 是否需要返回图片转化后的byteArray
        var needCompression: Boolean = true, // 是否压缩拍照获取到的图片
        var compressionQuality: Int = 90, // 压缩质量
    ) {
        companion object
    }

    enum class EOcrType {
        QRCODE,
        BARCODE,
        VIDEO, // 录制视频
        CAMERA, // 拍摄照片
        QRCODE_BARCODE, //二维码和一维码同时
        TEXT // 文字识别 (TextAnalyzerImpl)
    }

    /**
     * True means no analysisFile capture is running. analysisFile sets it to false, every path
     * that ends a capture sets it back to true, and from then on the installed analyzer closes
     * frames unused.
     */
    private val analyzing = AtomicBoolean(true)

    init {
        OcrLog.init(false, "ocr-->")
        // A tap on the overlay refocuses at the tapped point and plays the focus animation.
        previewOverlay?.apply {
            overlayClickListener = { x, y ->
                startFocusAndMetering(x, y)
            }
        }
    }

    /**
     * Binding happens later, on the main thread, once the provider future completes; errors thrown
     * inside the listener go to callBack as well.
     */
    @SuppressLint("UnsafeOptInUsageError")
    @Synchronized
    fun openCamera(cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA) {
        OcrLog.i("openCamera $enable >> 当前摄像头状态: ${mCamera?.cameraInfo?.cameraState?.value?.type}")
        if (!enable) return
        try {
            // The listener added below runs on the main executor once the provider is ready.
            mCameraProviderFuture = ProcessCameraProvider.getInstance(mContext)
            OcrLog.i("openCamera")
            mCameraProviderFuture?.apply {
                addListener({
                    OcrLog.i("openCamera : ${this.isCancelled}")
                    try {
                        mCameraProvider = this.get()
                        // Unbinding first stops use cases from an earlier open staying bound next
                        // to the new ones.
                        mCameraProvider?.unbindAll()

                        // Null means no usable camera, and the listener then ends without binding
                        // anything or calling callBack.
                        mCameraSelector = judgeCameraSelector(cameraSelector) ?: return@addListener
                        picSaveRotateDegree = if (mCameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
                            90
                        } else {
                            270
                        }
                        bindCameraUseCases()
                    } catch (e: Throwable) {
                        callBack?.onFailure(e.cause, e.message)
                        e.printStackTrace()
                    }
                }, ContextCompat.getMainExecutor(mContext))
            }
            // Set straight away, before the listener has bound the camera.
            previewOverlay?.openCamera = true
        } catch (e: Throwable) {
            callBack?.onFailure(e.cause, e.message)
            e.printStackTrace()
        }
    }

    /**
     * The requested camera is returned when present, else the other one. Returns null when the
     * chosen camera is not present, and then openCamera binds nothing.
     */
    private fun judgeCameraSelector(cameraSelector: CameraSelector): CameraSelector? {
        var selector: CameraSelector = cameraSelector
        if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA && !(mCameraProvider?.hasCamera(cameraSelector) ?: false)) {
            selector = CameraSelector.DEFAULT_FRONT_CAMERA
            OcrLog.i("拍照: 想用后置摄像头, 但是没有, 于是切换成前置摄像头")
        }
        if (cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA && !(mCameraProvider?.hasCamera(cameraSelector) ?: false)) {
            selector = CameraSelector.DEFAULT_BACK_CAMERA
            OcrLog.i("拍照: 想用前置摄像头, 但是没有, 于是切换成后置摄像头")
        }
        if (selector == CameraSelector.DEFAULT_FRONT_CAMERA) {
            OcrLog.i("拍照: 前置摄像头")

        } else if (selector == CameraSelector.DEFAULT_BACK_CAMERA) {
            OcrLog.i("拍照: 后置摄像头")
        } else {
            OcrLog.i("拍照: 不知道用什么摄像头")
        }
        // For example, back requested with only a front camera present gives the front one; with
        // neither camera present the result is null.
        if (!(mCameraProvider?.hasCamera(selector) ?: false)) {
            return null
        }
        return selector
    }

    /**
     * Expects mCameraProvider to be set, as openCamera's listener does; the camera returned by
     * bindToLifecycle is kept in mCamera for focus and torch.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private fun bindCameraUseCases() {
        val cameraSelector: CameraSelector = mCameraSelector
        // The target size comes from resolutionCameraConfig, for example 720x1280 on a 1080x2340
        // portrait screen.
        preview = Preview.Builder()
            .setTargetResolution(resolutionCameraConfig(mContext))
            .build()
        try {
            mCamera = when (option.ocrType) {
                EOcrType.VIDEO -> {
                    // 25 frames per second at 3 * 1024 * 1024 = 3,145,728 bits per second; no
                    // ImageAnalysis is bound for recording.
                    val capture = VideoCapture.Builder()
                        .setVideoFrameRate(25)
                        .setBitRate(3 * 1024 * 1024)
                        .build()
                    mVideoCapture = capture
                    mCameraProvider?.bindToLifecycle(
                        owner, cameraSelector, capture, preview!!
                    )
                }
                EOcrType.CAMERA -> {
                    // startFocusAndMetering does nothing while mCamera is still null, so early
                    // timer ticks have no effect.
                    if (option.isOcrOptimize) {
                        startFocusAndMeteringAuto()
                    }
                    // Kept across reopenings, so one ImageAnalysis is bound each time and
                    // analysisFile can later replace its analyzer.
                    if (imageAnalysis == null) {
                        imageAnalysis = ImageAnalysis.Builder().setTargetResolution(resolutionCameraConfig(mContext))
                            .setTargetRotation(preview?.targetRotation ?: Surface.ROTATION_0)
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .setBackgroundExecutor(AnalyzerExecutor.getInstance(callBack)).build()
                    }
                    // The placeholder analyzer closes each frame at once, so the keep-only-latest
                    // pipeline keeps flowing until analysisFile installs its own analyzer.
                    imageAnalysis?.setAnalyzer(
                        mCameraExecutor,
                        ImageAnalysis.Analyzer {
                            // 释放
                            it.close()
                        }
                    )
                    (mCameraProvider?.bindToLifecycle(
                        owner, cameraSelector, preview!!, imageAnalysis!!
                    ))
                }
                else -> {
                    // This must come before binding: it creates imageAnalysis, which is bound
                    // below.
                    startImageAnalysis()
                    // Periodic centre focus, the same as for the CAMERA type.
                    if (option.isOcrOptimize) {
                        startFocusAndMeteringAuto()
                    }
                    (mCameraProvider?.bindToLifecycle(
                        owner, cameraSelector, preview!!, imageAnalysis!!
                    ))
                }
            }
            // Attached after binding; if binding threw, this is skipped and callBack gets the
            // error.
            preview?.setSurfaceProvider(previewView.surfaceProvider)
        } catch (e: Throwable) {
            callBack?.onFailure(e.cause, e.message)
            e.printStackTrace()
        }
    }

    /**
     * Replaces whatever analyzer is installed; it has no effect before imageAnalysis exists.
     */
    fun startAnalyzer(analyzer: ImageAnalysis.Analyzer) {
        imageAnalysis?.setAnalyzer(mCameraExecutor, analyzer)
    }

    /**
     * Keeps imageAnalysis and the executor, so a later openCamera can bind again.
     */
    fun closeCamera() {
        mCameraProvider?.unbindAll()
        stopImageAnalysis()
        previewOverlay?.openCamera = false
        mFocusTimer?.cancel()
    }

    /**
     * Wraps a lambda as an exception handler; key returns CoroutineExceptionHandler's key so the
     * coroutine machinery finds it in the context.
     */
    inner class OcrAnalyzerExceptionHandler(private val block: (CoroutineContext, Throwable) -> Unit) : CoroutineExceptionHandler {
        override val key: CoroutineContext.Key<*>
            get() = CoroutineExceptionHandler

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            block(context, exception)
        }
    }

    /**
     * VIDEO and CAMERA return without analysis; every other type creates imageAnalysis if it is
     * missing and installs the per-frame coroutine analyzer.
     */
    fun startImageAnalysis() {
        if (!enable) return
        when (option.ocrType) {
            EOcrType.VIDEO, EOcrType.CAMERA -> {
                OcrLog.i("拍照和摄像不需要识别")
                return
            }
            else -> {
                if (imageAnalysis == null) {
                    imageAnalysis = ImageAnalysis.Builder().setTargetResolution(resolutionCameraConfig(mContext))
                        .setTargetRotation(preview?.targetRotation ?: Surface.ROTATION_0)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setBackgroundExecutor(AnalyzerExecutor.getInstance(callBack)).build()
                }
                imageAnalysis?.setAnalyzer(
                    mCameraExecutor,
                    ImageAnalysis.Analyzer { imgProxy ->
                        val scope: CoroutineScope = owner.lifecycle.coroutineScope
                        // The scope follows the owner's lifecycle, so frames still running when it
                        // is destroyed are cancelled. LAZY start lets invokeOnCompletion be
                        // attached before the body can run.
                        val coroutine = scope.launch(
                            Dispatchers.Default + OcrAnalyzerExceptionHandler { _, throwable ->
                                callBack?.onFailure(throwable.cause, throwable.message)
                                // Reached for uncaught failures in the body; the message is also
                                // shown on the overlay.
                                throwable.printStackTrace()
                                setWarnText(throwable.message)
                                imgProxy.close()
                            },
                            CoroutineStart.LAZY
                        ) {
                            // A null image ends the body; the completion handler still closes the
                            // frame.
                            val image: Image? = imgProxy.image
                            if (image == null) {
                                OcrLog.i("识别:图片有问题")
                                return@launch
                            } else {
                                // Recognition is limited to option.rect; with the default option
                                // this is the top 30% of the screen.
                                image.cropRect = option.rect
                                // Uses the frame's own rotation, unlike analysisFile, which uses
                                // picSaveRotateDegree.
                                val inputImage = InputImage.fromMediaImage(image, imgProxy.imageInfo.rotationDegrees)
                                val result =
                                    mAnalyzerImpl.onAnalyzer(inputImage)
                                // needByteArray encodes from the ImageProxy; otherwise a
                                // full-frame ARGB_8888 bitmap is filled from the YUV image.
                                if (option.enableTakeBitmap) {
                                    if (option.needByteArray) {
                                        result.byteArray = BitmapUtils.getBitmapByteArray(imgProxy)
                                    } else {
                                        result.bitmap =
                                            Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888).also {
                                                yuvToRgbConverter.yuvToRgb(image, it)
                                            }
                                    }
                                } else {
                                    // Drops any bitmap the analyzer put in the result, so none is
                                    // posted when bitmaps are not wanted.
                                    result.bitmap?.recycle()
                                    result.bitmap = null
                                }
                                // postValue is safe from this background dispatcher; observers get
                                // the value on the main thread.
                                liveData.postValue(result)
                                // Only the code lists are checked, so frames without a barcode or
                                // QR code (text-only ones too) release the next frame at once.
                                // With delay 1000, analysis pauses for one second after each frame
                                // that held a code.
                                if (result.barcodeList.isNullOrEmpty() && result.qrcodeList.isNullOrEmpty()) return@launch
                                // 识别到码后按 delay 暂停, 再分析下一帧
                                option.delay?.takeIf { it != 0L }?.let {
                                    // A null or zero delay skips the pause.
                                    kotlinx.coroutines.delay(it)
                                }
                            }
                        }
                        // This runs on every completion: normal, failed, or cancelled with the
                        // owner's lifecycle. onFailure is called only when it did not complete
                        // normally. Closing the frame here is what releases it, so the next
                        // frame arrives only after the body and any delay have finished.
                        coroutine.invokeOnCompletion {
                            if (it != null) callBack?.onFailure(it.cause, it.message)
                            imgProxy.close()
                        }
                        // Starts the body only now that the completion handler is in place.
                        coroutine.start()
                    }
                )
            }
        }
    }

    /**
     * Captures one frame. onlyTakePic saves it without decoding; otherwise the first barcode's
     * value is decoded and used as the file name. takeAndAnalysis makes the first frame always end
     * the capture, falling back to a plain saved photo when no barcode is found. Without it,
     * frames keep being analysed until one decodes and saves.
     */
    fun analysisFile(onlyTakePic: Boolean = false, takeAndAnalysis: Boolean = false, callBack: ((value: String?, path: String?) -> Unit)) {
        // Marks a capture as running; frames arriving after a capture ends see true and are
        // dropped.
        analyzing.compareAndSet(true, false)
        if (analyzing.get()) {
            OcrLog.i("ssssssssssssssssss识别:进入识别，正在解析跳过")
            return
        }
        OcrLog.i("ssssssssssssssssss识别:进入识别，imageAnalysis是否为空：${imageAnalysis == null}")
        // Replaces the analyzer installed by bindCameraUseCases or startImageAnalysis; after the
        // capture ends this analyzer stays in place and closes every frame until another is set.
        imageAnalysis?.setAnalyzer(
            mCameraExecutor,
            ImageAnalysis.Analyzer { imgProxy ->
                if (analyzing.get()) {
                    // A capture already ended, so this frame is released unused.
                    imgProxy.close()
                    return@Analyzer
                }
                // onlyTakePic 忽略识别二维码
                if (onlyTakePic) {
                    // Every outcome of this branch calls callBack and ends the capture.
                    val image: Image? = imgProxy.image
                    if (image == null) {
                        OcrLog.i("ssssssssssssssssss识别:当前帧为空，无法解析")
                        callBack(null, null)
                        analyzing.set(true)
                        imgProxy.close()
                        return@Analyzer
                    }
                    try {
                        // Rotated by the camera-facing degree, so the saved picture is upright for
                        // back (90) or front (270) captures.
                        val inputImage = InputImage.fromMediaImage(image, picSaveRotateDegree)
                        val bitmap = ImageConvertUtils.getInstance().convertToUpRightBitmap(inputImage)

                        // The fixed "ocrPic" name means each capture overwrites the last; the old
                        // file is deleted before saving.
                        val tempFilePath = FileUtils.getFilePath(mContext, "ocrPic")
                        val tempFile = File(tempFilePath)
                        if (tempFile.exists()) {
                            tempFile.delete()
                        }
                        val save = FileUtils.saveImage(mContext, tempFilePath, bitmap, option)
                        if (save) {
                            callBack(null, tempFilePath)
                            OcrLog.i("ssssssssssssssssss识别:图片保存成功")
                        } else {
                            callBack(null, null)
                            OcrLog.i("ssssssssssssssssss识别:图片保存失败")
                        }
                        bitmap.recycle()
                    } catch (throwable: Throwable) {
                        throwable.printStackTrace()
                        callBack(null, null)
                        OcrLog.i("ssssssssssssssssss识别:图片获取失败")
                    }
                    analyzing.set(true)
                    imgProxy.close()
                    return@Analyzer
                }
                // In this branch, a failing frame ends the capture only when takeAndAnalysis is
                // set; otherwise the next frame is tried.
                val image: Image? = imgProxy.image
                if (image == null) {
                    OcrLog.i("ssssssssssssssssss识别:当前帧为空，无法解析")
                    if (takeAndAnalysis) {
                        callBack(null, null)
                        analyzing.set(true)
                    }
                    imgProxy.close()
                    return@Analyzer
                }
                val inputImage = InputImage.fromMediaImage(image, picSaveRotateDegree)
                val result = mAnalyzerImpl.onAnalyzer(inputImage)
                // Only barcodeList is checked; QR results in qrcodeList are ignored here.
                if (result.barcodeList.isNullOrEmpty()) {
                    OcrLog.i("ssssssssssssssssss识别:barcodeList识别为空")
                    if (takeAndAnalysis) {
                        takeAnalysisFile(callBack, inputImage)
                    }
                    imgProxy.close()
                    return@Analyzer
                }
                // Only the first decoded barcode is used.
                val displayValue = result.barcodeList!![0].displayValue
                if (displayValue.isNullOrBlank()) {
                    OcrLog.i("ssssssssssssssssss识别:displayValue识别为空")
                    if (takeAndAnalysis) {
                        takeAnalysisFile(callBack, inputImage)
                    }
                    imgProxy.close()
                    return@Analyzer
                }
                try {
                    val bitmap = ImageConvertUtils.getInstance().getUpRightBitmap(inputImage)
                    // The decoded value becomes the file name inside the folder FileUtils uses.
                    val tempFilePath = FileUtils.getFilePath(mContext, displayValue)
                    // Rejects values whose path resolves outside that folder, for example ones
                    // containing "../"; with takeAndAnalysis the value is still reported, without
                    // a path.
                    if (!isInOcrPicFolder(tempFilePath)) {
                        OcrLog.i("ssssssssssssssssss识别:图片保存失败")
                        bitmap.recycle()
                        if (takeAndAnalysis) {
                            callBack(displayValue, null)
                            analyzing.set(true)
                        }
                        imgProxy.close()
                        return@Analyzer
                    }
                    val tempFile = File(tempFilePath)
                    if (tempFile.exists()) {
                        tempFile.delete()
                    }
                    val save = FileUtils.saveImage(mContext, tempFilePath, bitmap, option)
                    // With takeAndAnalysis, the value is reported whether or not the save worked,
                    // and the capture ends.
                    if (takeAndAnalysis) {
                        if (save) {
                            OcrLog.i("ssssssssssssssssss识别:图片保存成功")
                            callBack(displayValue, tempFilePath)
                        } else {
                            OcrLog.i("ssssssssssssssssss识别:图片保存失败")
                            callBack(displayValue, null)
                        }
                        bitmap.recycle()
                        analyzing.set(true)
                    } else {
                        // Without takeAndAnalysis, frames are analysed until one decodes and saves;
                        // that one ends the analysis with its callback.
                        if (save) {
                            callBack(displayValue, tempFilePath)
                            bitmap.recycle()
                            analyzing.set(true)
                            imgProxy.close()
                            return@Analyzer
                        } else {
                            bitmap.recycle()
                            tempFile.delete()
                            OcrLog.i("ssssssssssssssssss识别:图片保存失败,继续解析")
                            imgProxy.close()
                            return@Analyzer
                        }

                    }
                } catch (throwable: Throwable) {
                    // Without takeAndAnalysis, the capture stays open and the next frame is tried.
                    OcrLog.i("ssssssssssssssssss识别:图片获取失败")
                    throwable.printStackTrace()
                    if (takeAndAnalysis) {
                        callBack(null, null)
                        analyzing.set(true)
                    }
                }
                imgProxy.close()

            }
        )
    }

    /**
     * Compares canonical parent directories, so "." and ".." segments and symbolic links are
     * resolved before the check; the "empty" file name serves only to find the folder.
     */
    private fun isInOcrPicFolder(path: String): Boolean {
        val baseDir = File(FileUtils.getFilePath(mContext, "empty")).canonicalFile.parentFile
        return File(path).canonicalFile.parentFile == baseDir
    }

    /**
     * Fallback for takeAndAnalysis when no barcode value is found: saves the frame under the
     * "empty" name, reports a null value with the path, or null for both on failure, and ends the
     * capture.
     */
    private fun takeAnalysisFile(callBack: ((value: String?, path: String?) -> Unit), inputImage: InputImage) {
        try {
            val bitmap = ImageConvertUtils.getInstance().getUpRightBitmap(inputImage)
            val tempFilePath = FileUtils.getFilePath(mContext, "empty")
            val tempFile = File(tempFilePath)
            if (tempFile.exists()) {
                tempFile.delete()
            }
            val save = FileUtils.saveImage(mContext, tempFilePath, bitmap, option)
            if (save) {
                callBack(null, tempFilePath)
            } else {
                callBack(null, null)
            }
            bitmap.recycle()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            OcrLog.i("ssssssssssssssssss识别:图片获取失败")
            callBack(null, null)
        }
        analyzing.set(true)
    }

    /**
     * Frames stop reaching any analyzer, but the use case stays bound.
     */
    fun stopImageAnalysis() {
        imageAnalysis?.clearAnalyzer()
    }

    fun setWarnText(str: String?) {
        previewOverlay?.warnStr = str
    }

    /**
     * Does nothing unless RECORD_AUDIO is granted and the external cache dir is available;
     * recording also needs the VIDEO type bound.
     */
    @SuppressLint("MissingPermission")
    fun startRecord() {
        if (ActivityCompat.checkSelfPermission(
                mContext,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val externalCacheDir = mContext.externalCacheDir ?: return
        // Named by the current time in milliseconds, so each recording gets its own file in the
        // cache dir.
        val path = externalCacheDir.toString() + File.separator + System.currentTimeMillis() + ".mp4"
        val fileOption = VideoCapture.OutputFileOptions.Builder(File(path)).build()
        // A cancel that came while no recording ran, or one whose recording ended in onError,
        // does not carry over to this recording.
        isAbandonVideo = false
        // Callbacks run on the main thread.
        mVideoCapture?.startRecording(fileOption, CameraXExecutors.mainThreadExecutor(),
            object : VideoCapture.OnVideoSavedCallback {
                override fun onVideoSaved(outputFileResults: VideoCapture.OutputFileResults) {
                    OcrLog.i("视频已保存到: ${outputFileResults.savedUri?.path}")
                    // A cancelled recording is deleted and never posted; the flag is cleared for
                    // the next one.
                    if (isAbandonVideo) {
                        File(path).delete()
                        isAbandonVideo = false
                    } else {
                        liveData.postValue(AnalyzerResult(null, null, EOcrType.VIDEO, null, null, outputFileResults.savedUri?.path))
                    }
                }

                override fun onError(videoCaptureError: Int, message: String, cause: Throwable?) {
                    OcrLog.e("onError: $message")
                    // A failed recording's file is removed and nothing is posted.
                    File(path).delete()
                }

            })
    }

    /**
     * Cancels the timer, unbinds every use case and stops the analysis thread.
     */
    fun destroy() {
        mFocusTimer?.cancel()
        mFocusTimer = null
        previewView.removeAllViewsInLayout()
        try {
            // get() blocks the calling thread until the provider is ready.
            val cameraProvider: ProcessCameraProvider =
                ProcessCameraProvider.getInstance(mContext).get()
            cameraProvider.unbindAll()
            mCameraExecutor.shutdown()
            // Waits up to one second for a running frame task before forcing the shutdown.
            if (!mCameraExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                mCameraExecutor.shutdownNow()
            }
        } catch (throwable: Throwable) {
            callBack?.onFailure(throwable.cause, throwable.message)
            throwable.printStackTrace()
            mCameraExecutor.shutdownNow()
        }
    }

    fun stopRecord() {
        try {
            // Saving completes later through the callbacks registered in startRecord.
            mVideoCapture?.stopRecording()
        } catch (throwable: Throwable) {
            callBack?.onFailure(throwable.cause, throwable.message)
            throwable.printStackTrace()
        }
    }

    /**
     * 取消录制
     */
    fun cancelRecord() {
        // Set before stopping, so onVideoSaved sees it and deletes the file.
        isAbandonVideo = true
        stopRecord()
    }

    /**
     * 设置开启图片返回
     */
    fun enableTakeBitmap(bool: Boolean?) {
        // Null counts as false; frames read it each time, so it takes effect from the next frame.
        option.enableTakeBitmap = bool ?: false
    }

    /**
     * 闪光灯
     */
    fun enableTorch(bool: Boolean) {
        // No effect until a camera is bound.
        mCamera?.cameraControl?.enableTorch(bool)
    }

    /**
     * 停留
     */
    fun delay(delay: Long?) {
        // Null or 0 turns off the pause after a decoded frame.
        option.delay = delay
    }

    /**
     * Refocuses every 1000 ms, starting now, at the screen's horizontal centre and at 40% of the
     * overlay's uselessAnimHeight (600 without an overlay, giving y = 240; x = 540 on a 1080-wide
     * screen), without the animation. A running timer is cancelled first, so only one is ever
     * active.
     */
    private fun startFocusAndMeteringAuto() {
        mFocusTimer?.cancel()
        mFocusTimer = null
        mFocusTimer = Timer(false)
        mFocusTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                owner.lifecycleScope.launch(Dispatchers.Main) {
                    startFocusAndMetering((mScreenMetrics.width() / 2).toFloat(), ((previewOverlay?.uselessAnimHeight ?: 600) * 0.4).toFloat(), false)
                }
            }
        }, 0, 1000)
    }

    /**
     * Coordinates are in previewView's view space, which its metering point factory maps to sensor
     * space; nothing happens without a bound camera, and errors go to callBack.
     */
    internal fun startFocusAndMetering(x: Float, y: Float, isAnim: Boolean = true) {
        mCamera?.apply {
            try {
                val factory: MeteringPointFactory = previewView.meteringPointFactory
                val autoFocusPoint: MeteringPoint = factory.createPoint(x, y)
                val action = FocusMeteringAction.Builder(autoFocusPoint).build()
                this.cameraControl.startFocusAndMetering(action)
                if (isAnim) previewOverlay?.focusMetering(x, y)
            } catch (e: Exception) {
                callBack?.onFailure(e.cause, e.message)
                e.printStackTrace()
            }
        }
    }

    /**
     * 获取两点间的距离
     */
    private fun distance(aX: Float, aY: Float, bX: Float, bY: Float): Float {
        // Euclidean distance, for example (0,0) to (3,4) gives 5.
        val x = aX - bX
        val y = aY - bY
        return sqrt(x * x + y * y)
    }

    /**
     * On a 1080x2340 screen this gives a crop of Rect(0, 0, 1080, 702) and a 1000 ms delay, not
     * OcrOption's 5000 ms default.
     */
    fun getOptionDefault() = OcrOption(
        false,
        EOcrType.BARCODE,
        Rect(
            0,
            0,
            mScreenMetrics.width(),
            (mScreenMetrics.height() * 0.3).toInt()
        ), 1000
    )

    /**
     * Picks the nearer ratio: 1080x2340 gives 2.167, which is 0.389 from 16:9 and 0.833 from 4:3,
     * so RATIO_16_9.
     */
    private fun aspectRatio(width: Int, height: Int): Int {
        val previewRatio = max(width, height).toDouble() / min(width, height)
        if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }

    /**
     * Caps the short side at 720 and derives the long side from 4:3 or 16:9.
     */
    private fun resolutionCameraConfig(context: Context): Size {

        val displayMetrics = context.resources.displayMetrics
        OcrLog.d(String.format("displayMetrics:%d x %d", displayMetrics.widthPixels, displayMetrics.heightPixels))
        val logicSize = Size(displayMetrics.widthPixels, displayMetrics.heightPixels)
        val maxPhysicsSize = Size(720, 1280)
        val finalSize: Size
        //注意：这里我是写死直接取的最小宽度，然后根据手机的长宽比选取了改分辨率下对应的4:3或者16:9分别对应的分辨率。当然你也可以根据具体机型和需求直接写死。
        if (logicSize.width < logicSize.height) {
            // Portrait case: 1080x2340 has ratio 0.46, at most 0.7, so it gives 720x1280; a
            // 1536x2048 screen has ratio 0.75 and gives 720x960.
            val distanceWidthSize = min(logicSize.width, maxPhysicsSize.width)
            val ratio = (logicSize.width / logicSize.height.toFloat()).toDouble()
            finalSize = if (ratio > 0.7) {
                Size(distanceWidthSize, (distanceWidthSize / 3f * 4f).toInt())
            } else {
                Size(distanceWidthSize, (distanceWidthSize / 9f * 16f).toInt())
            }
        } else {
            // Landscape mirrors the portrait case: 2340x1080 gives 1280x720.
            val distanceWidthSize = min(logicSize.height, maxPhysicsSize.width)
            val ratio = (logicSize.height / logicSize.width.toFloat()).toDouble()
            finalSize = if (ratio > 0.7) {
                Size((distanceWidthSize / 3f * 4f).toInt(), distanceWidthSize)
            } else {
                Size((distanceWidthSize / 9f * 16f).toInt(), distanceWidthSize)
            }
        }
        OcrLog.d("targetSize:$finalSize")
        return finalSize
    }

    companion object {
        /**
         * Reference ratios used by aspectRatio.
         */
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
    }

}
