/*
 * A camera view that lays a PreviewView under an OcrFaceOverlay and reads barcodes from camera
 * frames or image files with ML Kit, adding object detection, image labels and, if switched on,
 * text recognition. init builds a JTOcrManager on the view's message queue, opens the back camera
 * and starts an idle analyzer that drains frames. takePhotoAnalysis, startScanAnalysis and
 * startEmptyImageAnalyzer each pass a frame handler to the manager's startAnalyzer. Each frame
 * handler awaits the ML Kit tasks one after another and packs the results into a ScanObjectResult
 * for the callback. The lazy detector clients, the analyzing flag and parseCount are shared by
 * these handlers, and the setters must run before the handlers that read them.
 */
package com.obreno.ocr.view

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.ImageConvertUtils
import com.google.mlkit.vision.label.ImageLabeler
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.ObjectDetector
import com.google.mlkit.vision.objects.custom.CustomObjectDetectorOptions
import com.google.mlkit.common.model.LocalModel
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.obreno.ocr.AnalyzerResult
import com.obreno.ocr.JTOcrManager
import com.obreno.ocr.bean.ScanObjectResult
import com.obreno.ocr.util.ScanType
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 描述：分析结果在callBack回调
 */
class ScanObjectView : FrameLayout {

    /**
     * Passes a null attribute set to the two-argument constructor, so code-built and XML-built
     * views get the same children.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // The preview is added before the overlay, and FrameLayout draws children in the order
        // they were added, so the overlay draws over the camera picture.
        surfaceView = PreviewView(context)
        surfaceView!!.implementationMode =
            PreviewView.ImplementationMode.COMPATIBLE//选择兼容模式
        ocrFaceOverlay = OcrFaceOverlay(context)
        addView(surfaceView)
        addView(ocrFaceOverlay)

        // The flag starts true, so the first takePhotoAnalysis call can flip it to false and begin
        // taking frames.
        analyzing.set(true)
    }

    /**
     * Handed to JTOcrManager in init.
     */
    val liveData = MutableLiveData<AnalyzerResult>()
    /**
     * Stays null until the block posted by init runs; until then every startAnalyzer call through
     * it does nothing.
     */
    var cameraXManager: JTOcrManager? = null

    /**
     * Counts the frames in the current takePhotoAnalysis run that gave no usable barcode;
     * takePhotoAnalysis resets it to 0.
     */
    private var parseCount = 0
    private var scanType = ScanType.SIMPLE
    /**
     * With the default 15, takePhotoAnalysis lets frames 1 to 14 go with no barcode, then answers
     * on frame 15.
     */
    private var scanBarCodeMaxCount: Int = 15

    /**
     * Read on every frame, so toggling it changes the next frame's analysis.
     */
    private var switchTextParse = false

    //当运单号扫描失败时，是否返回包裹的检测结果
    private var returnObjTagWhenWaybillEmpty = false

    private var surfaceView: PreviewView? = null
    private val ocrFaceOverlay: OcrFaceOverlay

    /**
     * True means no takePhotoAnalysis capture is waiting for a result; its frame handler only
     * works on frames while this is false.
     */
    private val analyzing = AtomicBoolean()

    /**
     * Built on first use, so it takes whatever scanType holds at that moment; setScanConfig has no
     * effect on it after that.
     */
    private val defaultDecoder: BarcodeScanner?
            by lazy {
                try {
                    BarcodeScanning.getClient(
                        ScanType.getBarcodeScannerOptions(
                            scanType
                        )
                    )
                } catch (t: Throwable) {
                    // A failed client build leaves the decoder null; the camera handlers then drop
                    // frames or count failures, and fileAnalysis returns null.
                    null
                }
            }


    private val textRecognizer: TextRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }


    //包裹检测器
    private val objectDetector: ObjectDetector by lazy {
        // Loads the detection model from the app's assets.
        val localModel = LocalModel.Builder()
            .setAssetFilePath("custom_models/object_labeler.tflite")
            .build()

        // Finds several objects per image and keeps only the top label for each.
        val options = CustomObjectDetectorOptions.Builder(localModel)
            .setDetectorMode(CustomObjectDetectorOptions.SINGLE_IMAGE_MODE)
            .enableMultipleObjects()
            .enableClassification()
            .setMaxPerObjectLabelCount(1)
            .build()
        ObjectDetection.getClient(options)
    }

    //标签打标器
    private val imageLabeler: ImageLabeler by lazy {
        ImageLabeling.getClient(ImageLabelerOptions.DEFAULT_OPTIONS)
    }
    var skip = false

    /**
     * Takes the owner whose lifecycle JTOcrManager is given.
     */
    fun init(owner: LifecycleOwner) {
        // Defers camera setup to the view's message queue; the manager only exists after this
        // block runs.
        surfaceView?.post {
            val manager = JTOcrManager(owner, liveData, surfaceView!!, ocrFaceOverlay)
            val optionDefault = manager.getOptionDefault().apply {
                this.isOcrOptimize = false
                this.ocrType = JTOcrManager.EOcrType.CAMERA
                this.enableTakeBitmap = false//禁止输出bitmap
                this.needByteArray = false
                this.needCompression = false
            }
            // The options are set before the camera opens.
            manager.option = optionDefault
            cameraXManager = manager
            manager.enable = true
            manager.openCamera(CameraSelector.DEFAULT_BACK_CAMERA)
            // Starts frame draining right away, until a scan method installs its own handler.
            startEmptyImageAnalyzer()
        }
    }

    /**
     * parseCount starts at 0 and is raised by 1 before the check, so a count of 1 or less makes
     * the first failed frame end the capture.
     */
    fun setMaxParseCount(
        count: Int,
    ) {
        this.scanBarCodeMaxCount = count
    }

    fun setReturnObjWhenWaybillEmpty(returnWhenEmpty: Boolean) {
        this.returnObjTagWhenWaybillEmpty = returnWhenEmpty
    }

    /**
     * Only has an effect if called before the barcode decoder is first used.
     */
    fun setScanConfig(
        scanType: Int = ScanType.SIMPLE,
    ) {
        this.scanType = scanType
    }

    /**
     * Starts ML Kit tasks on each frame but never reads their results, then releases the frame.
     */
    fun startEmptyImageAnalyzer() {
        cameraXManager?.startAnalyzer { imgProxy ->
            val mediaImage = imgProxy.image
            if (null == mediaImage) {
                imgProxy.close()
                return@startAnalyzer
            }
            // Without a decoder the frame is released and nothing runs.
            val scanner = defaultDecoder ?: run {
                imgProxy.close()
                return@startAnalyzer
            }
            // The frame's rotation turns the sensor's picture upright.
            val inputImage = InputImage.fromMediaImage(mediaImage, imgProxy.imageInfo.rotationDegrees)
            //启动扫描
            val barCodeTask = scanner.process(inputImage)
            //启动包裹打标
            val objectTask = objectDetector.process(inputImage)
            //启动标签打标
            val labelDetection = imageLabeler.process(inputImage)
            // Only starts text recognition when text parsing is on.
            val textTask: Task<Text>? = if (!switchTextParse) {
                null
            } else {
                textRecognizer.process(inputImage)
            }

            // The camera only hands out the next frame once this one is closed.
            imgProxy.close()
        }
    }

    /**
     * 是否开启文本识别
     */
    fun openTextParse(open: Boolean) {
        this.switchTextParse = open
    }

    /**
     * 拍照分析图片，然后在回调中获取分析数据
     */
    @SuppressLint("RestrictedApi")
    fun takePhotoAnalysis(callBack: (result: ScanObjectResult?) -> Unit) {
        //试着取消分析一次
        analyzing.compareAndSet(true, false)
        //依旧在分析的过程中，直接舍去
        if (analyzing.get()) {
            // After the flip above, this return only happens if the flag reads true again straight
            // away.
            return
        }
        // Starts a fresh count of failed frames for this capture.
        parseCount = 0
        cameraXManager?.startAnalyzer { imgProxy ->
            //已经被分析了那么直接跳过
            if (analyzing.get()) {
                // A result was already given, so later frames are dropped.
                imgProxy.close()
                return@startAnalyzer
            }
            val mediaImage = imgProxy.image
            //图片为空，直接跳过
            if (null == mediaImage) {
                imgProxy.close()
                return@startAnalyzer
            }
            val inputImage = InputImage.fromMediaImage(mediaImage, imgProxy.imageInfo.rotationDegrees)
            //启动扫描
            val barCodeTask = defaultDecoder?.process(inputImage)
            // A missing decoder counts as a failed frame, and once the limit is reached the
            // callback gets null.
            if (barCodeTask == null) {
                parseCount += 1
                if (parseCount >= scanBarCodeMaxCount) {
                    analyzing.set(true)
                    callBack(null)
                }
                Log.d("ScanObject", "barCodeTask == null")
                imgProxy.close()
                return@startAnalyzer
            }
            // Blocks the analyzer thread until decoding ends; a failed task becomes null and is
            // treated like no barcode.
            val result = kotlin.runCatching {
                Tasks.await(barCodeTask)
            }.getOrNull()
            //没有扫描到二维码，那么直接跳过
            if (null == result || result.isEmpty()) {
                // Example: with the limit at 15 and 14 frames already failed, this frame brings
                // parseCount to 15 and goes to the fallback.
                Log.d("ScanObject", "barCodeResult == null")
                parseCount += 1
                if (parseCount >= scanBarCodeMaxCount) {
                    // The flag is set before the slow work, so frames that come in meanwhile are
                    // dropped at the top.
                    analyzing.set(true)
                    try {
                        //获得位图
                        val bitmap = ImageConvertUtils.getInstance().getUpRightBitmap(inputImage)
                        //启动包裹打标

                        val objectList =
                            if (returnObjTagWhenWaybillEmpty) {
                                // Object detection and labelling only run in the fallback when
                                // returnObjTagWhenWaybillEmpty is on; otherwise both slots stay
                                // null.
                                val objectTask = objectDetector.process(inputImage)
                                kotlin.runCatching {
                                    Tasks.await(objectTask)
                                }.getOrNull()
                            } else {
                                null
                            }
                        //启动标签打标
                        val labelList = if (returnObjTagWhenWaybillEmpty) {
                            val imageLabeling = imageLabeler.process(inputImage)
                            kotlin.runCatching {
                                Tasks.await(imageLabeling)
                            }.getOrNull()
                        } else {
                            null
                        }

                        val text: Text? = if (!switchTextParse) {
                            null
                        } else {
                            val textTask = textRecognizer.process(inputImage)
                            kotlin.runCatching {
                                Tasks.await(textTask)
                            }.getOrNull()
                        }

                        // The barcode slot is null because no frame gave a barcode.
                        callBack(
                            ScanObjectResult(
                                null,
                                bitmap,
                                objectList,
                                labelList,
                                text
                            )
                        )
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        // Any failure here, the bitmap conversion included, ends the capture with
                        // null.
                        callBack(null)
                    }
                }
                // Frames under the limit are simply released so the next frame can be tried.
                imgProxy.close()
                return@startAnalyzer
            }
            // A barcode was found, so the capture ends whether or not its value is usable.
            analyzing.set(true)
            // Only the first barcode's value decides whether the result is kept.
            val displayValue = result[0].displayValue
            if (displayValue == null || displayValue.isBlank()) {
                Log.d("ScanObject", "displayValue == null")
                // A blank first barcode still ends the capture, with null.
                callBack(null)
                imgProxy.close()
                return@startAnalyzer
            }

            //启动包裹打标
            val objectTask = objectDetector.process(inputImage)
            val objTagResults = kotlin.runCatching {
                Tasks.await(objectTask)
            }.getOrNull()

            //启动标签打标
            val imageLabeling = imageLabeler.process(inputImage)
            val labelTagResults = kotlin.runCatching {
                Tasks.await(imageLabeling)
            }.getOrNull()

            val text = if (!switchTextParse) {
                null
            } else {
                val textTask = textRecognizer.process(inputImage)
                kotlin.runCatching {
                    Tasks.await(textTask)
                }.getOrNull()
            }

            //获得位图
            try {
                // Turns the frame into a bitmap turned by the frame's rotation.
                val bitmap = ImageConvertUtils.getInstance().getUpRightBitmap(inputImage)
                callBack(
                    ScanObjectResult(
                        result, bitmap, objTagResults,
                        labelTagResults, text
                    )
                )
            } catch (e: Throwable) {
                e.printStackTrace()
                // If the bitmap can't be made, the scan results are still given, with no bitmap.
                callBack(
                    ScanObjectResult(
                        result, null,
                        objTagResults, labelTagResults, text
                    )
                )
            }
            analyzing.set(true)
            imgProxy.close()
        }
    }


    /**
     * 单文件解析
     */
    fun fileAnalysis(filePath: String?): ScanObjectResult? {
        // A null or empty path, a missing file or a missing decoder all return null without
        // running any detector.
        if (filePath.isNullOrEmpty()) {
            return null
        }
        val file = File(filePath)
        if (!file.exists()) {
            return null
        }
        val scanner = defaultDecoder ?: return null
        // Reads the file as an ML Kit image; unlike the camera paths, no rotation is passed here.
        val image = InputImage.fromFilePath(context, Uri.fromFile(file))
        // Each Tasks.await below blocks the caller until its task ends, and a failed task gives
        // null for that part.
        val barCodeTask = scanner.process(image)
        val barCodeResult = kotlin.runCatching {
            Tasks.await(barCodeTask)
        }.getOrNull()
        //启动包裹打标
        val objectTask = objectDetector.process(image)
        val objTagResults = kotlin.runCatching {
            Tasks.await(objectTask)
        }.getOrNull()
        //启动标签打标
        val imageLabeling = imageLabeler.process(image)
        val labelTagResults = kotlin.runCatching {
            Tasks.await(imageLabeling)
        }.getOrNull()

        val text = if (!switchTextParse) {
            null
        } else {
            val textTask = textRecognizer.process(image)
            kotlin.runCatching {
                Tasks.await(textTask)
            }.getOrNull()
        }

        // Always returns a result here, even with a null or empty barcode list, and never includes
        // a bitmap.
        return ScanObjectResult(
            barCodeResult, null,
            objTagResults, labelTagResults, text
        )
    }

    /**
     * 持续扫描，扫描到结果后在回调中获取分析数据
     */
    @SuppressLint("RestrictedApi")
    fun startScanAnalysis(callBack: (result: ScanObjectResult) -> Unit) {
        // Unlike takePhotoAnalysis, this keeps calling back for every frame that has a barcode,
        // with no count or one-shot flag.
        cameraXManager?.startAnalyzer { imgProxy ->
            if (skip) {
                imgProxy.close()
                return@startAnalyzer
            }
            val mediaImage = imgProxy.image
            //图片为空，直接跳过
            if (null == mediaImage) {
                imgProxy.close()
                return@startAnalyzer
            }
            val inputImage = InputImage.fromMediaImage(mediaImage, imgProxy.imageInfo.rotationDegrees)
            //启动扫描
            val barCodeTask = defaultDecoder?.process(inputImage)
            if (barCodeTask == null) {
                Log.d("ScanObject", "barCodeTask == null")
                imgProxy.close()
                return@startAnalyzer
            }
            val result = kotlin.runCatching {
                Tasks.await(barCodeTask)
            }.getOrNull()
            //没有扫描到二维码，那么直接跳过
            if (null == result || result.isEmpty()) {
                // Frames without a barcode are dropped silently; the callback never gets null
                // here.
                Log.d("ScanObject", "barCodeResult == null")
                imgProxy.close()
                return@startAnalyzer
            }
            //扫描结果为空，直接扔掉
            val displayValue = result[0].displayValue
            // As in takePhotoAnalysis, only the first barcode's value is checked.
            if (displayValue == null || displayValue.isBlank()) {
                Log.d("ScanObject", "displayValue == null")
                imgProxy.close()
                return@startAnalyzer
            }
            //启动包裹打标
            val objectTask = objectDetector.process(inputImage)
            // Detection, labelling and optional text recognition run one after another on the
            // analyzer thread.
            val objTagResults = kotlin.runCatching {
                Tasks.await(objectTask)
            }.getOrNull()

            //启动标签打标
            val imageLabeling = imageLabeler.process(inputImage)
            val labelTagResults = kotlin.runCatching {
                Tasks.await(imageLabeling)
            }.getOrNull()

            val text = if (!switchTextParse) {
                null
            } else {
                val textTask = textRecognizer.process(inputImage)
                kotlin.runCatching {
                    Tasks.await(textTask)
                }.getOrNull()
            }

            //获得位图
            try {
                // A failed bitmap conversion still delivers the scan results, with a null bitmap.
                val bitmap = ImageConvertUtils.getInstance().getUpRightBitmap(inputImage)
                callBack(
                    ScanObjectResult(
                        result,
                        bitmap,
                        objTagResults,
                        labelTagResults,
                        text
                    )
                )
            } catch (e: Throwable) {
                e.printStackTrace()
                callBack(
                    ScanObjectResult(
                        result, null,
                        objTagResults, labelTagResults, text
                    )
                )
            }
            // Each frame is closed after its callback, so the camera can deliver the next frame.
            imgProxy.close()
        }
    }
}
