/*
 * Connects a Flutter platform view to a native camera scanning view. Calls from Flutter arrive on
 * a per-view method channel and are passed to JTScanObjView. Continuous scan results go back to
 * Flutter over a per-view event channel. Each recognition result (barcodes, detected-object
 * labels, image labels and text lines) is flattened into a string-keyed map on the IO dispatcher,
 * with the captured bitmap rotated and saved under the app's files directory. The map is then
 * delivered on the main thread. Continuous scanning is throttled by a skip flag: every delivered
 * result pauses analysis until Flutter calls parseFinish.
 */
package com.zenvetix.scanplugin.scan_plugin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.text.Text
import com.obreno.ocr.JTOcrManager
import com.obreno.ocr.util.FileUtils
import com.obreno.ocr.util.ScanType
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.json.JSONObject
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own LifecycleOwner so that lifecycleScope is tied to the Lifecycle handed in by the
 * embedding, and all analysis coroutines below are cancelled when that lifecycle is destroyed.
 */
class JTScanObjPlatformView(
    val activity: Activity?,
    binaryMessenger: BinaryMessenger,
    viewId: Int,
    lifecycle: Lifecycle,
) : PlatformView, MethodChannel.MethodCallHandler, LifecycleOwner, EventChannel.StreamHandler {

    /**
     * Returned by the lifecycle property; it drives lifecycleScope, so it must be the lifecycle of
     * the host that owns this view.
     */
    private val ownerLifecycle = lifecycle
    private var needSplash = false

    // 解析配置
    private val option = JTOcrManager.OcrOption(
        true,
        JTOcrManager.EOcrType.BARCODE,
        null,
        null,
        CameraSelector.DEFAULT_BACK_CAMERA,
        false,
        false,
        false,
        0
    )

    /**
     * Both channel names carry the viewId, so several views can coexist, each with its own
     * controller and result stream; the Dart side must build the same "scanObjController_<id>" and
     * "scanObjResult_<id>" names.
     */
    private val method = MethodChannel(binaryMessenger, "scanObjController_$viewId")
    private val eventChannel = EventChannel(binaryMessenger, "scanObjResult_$viewId")

    /**
     * Set in onListen and cleared in onCancel; while it is null, continuous scan results are
     * silently dropped by the safe call in startScanAnalysis.
     */
    var eventSink: EventChannel.EventSink? = null
    var jtScanObjView: JTScanObjView? = null

    init {
        method.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
        // The non-null assertion makes construction throw if no activity is supplied; the view is
        // created and initialised once and is owned here until dispose.
        jtScanObjView = JTScanObjView(activity!!).apply {
            init()
        }

    }

    override val lifecycle get() = ownerLifecycle
    /**
     * After dispose has nulled the view, this assertion throws, so the embedding must not ask for
     * the view after disposal.
     */
    override fun getView() = jtScanObjView!!
    /**
     * Destroys the native view first, then detaches both handlers so no further Flutter calls or
     * listen requests reach a view that no longer exists.
     */
    override fun dispose() {
        jtScanObjView?.destroy()
        jtScanObjView = null
        method.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    /**
     * Each branch answers the Result exactly once; the analysis branches answer later from a
     * coroutine, and unknown method names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // 镜头的开启与关闭
            "open" -> {
                // Strict parsing accepts only the exact strings "true" or "false"; any other
                // argument, or none, gives null and therefore the back camera, e.g. true selects
                // the front camera.
                val facing = call.arguments?.toString()?.toBooleanStrictOrNull()
                jtScanObjView?.openCamera(
                    if (facing == true) CameraSelector.DEFAULT_FRONT_CAMERA
                    else CameraSelector.DEFAULT_BACK_CAMERA
                )
                result.success(null)
            }

            "close" -> {
                jtScanObjView?.closeCamera()
                result.success(null)
            }
            // 镜头的开启与关闭 end

            // 闪光灯
            "enableTorch" -> {
                // A missing or non-boolean argument leaves the torch unchanged, but the call still
                // reports success.
                call.arguments?.toString()?.toBooleanStrictOrNull()?.let {
                    jtScanObjView?.enableTorch(it)
                }
                result.success(null)
            }

            // 拍照解析
            "captureAnalysis" -> runCatching {
                // runCatching only sees exceptions thrown while starting the capture; errors
                // inside the launched coroutine are answered by its CoroutineExceptionHandler
                // instead.
                val startTime = System.currentTimeMillis()

                // 拍照解析
                // 解析结果
                jtScanObjView?.takeAndAnalysis { dataBean ->
                    if (dataBean == null) {
                        // A capture that yields no data is reported to Flutter as a null result
                        // rather than an empty map.
                        result.success(null)
                        return@takeAndAnalysis
                    }
                    lifecycleScope.launch(CoroutineExceptionHandler { _, throwable ->
                        throwable.printStackTrace()
                        result.error("1", "拍照解析失败", throwable.message.toString())
                    }) {
                        val startTime2 = System.currentTimeMillis()
                        // The map is built on the IO dispatcher because bitmapToFile rotates the
                        // bitmap and writes a file to disk.
                        val retMap = withContext(Dispatchers.IO) {
                            val map = HashMap<String, Any?>()

                            // 条码
                            val codeList = dataBean.barCodeList
                            var code: String? = null
                            if (!codeList.isNullOrEmpty()) {
                                // The first barcode's value becomes the file-name candidate. The
                                // joined list keeps only non-blank values, e.g. values "A1", null,
                                // "B2" give "A1,B2".
                                code = codeList.first().displayValue
                                val barCodeList = codeList.map { it.displayValue }.filter { !it.isNullOrBlank() }.joinToString(",")
                                map["code"] = code
                                map["barCodeList"] = barCodeList
                            }

                            // 存储图片并获取路径
                            val path = bitmapToFile(code, dataBean.bitmap)
                            if (!path.isNullOrEmpty()) {
                                map["bitmap"] = path
                            }

                            // JTScanObject 物体识别
                            val objectList = dataBean.detectedObjects?.flatMap { it.labels }
                                ?.map { LabelBean(it.text, it.confidence) }
                            if (!objectList.isNullOrEmpty()) {
                                map["objectList"] = labelList2Json(objectList)
                            }

                            // 图像分析
                            val imageLabelList = dataBean.imageLabels?.map { LabelBean(it.text, it.confidence) }
                            if (!imageLabelList.isNullOrEmpty()) {
                                map["labelList"] = labelList2Json(imageLabelList)
                            }

                            // 文本
                            dataBean.textResult?.let {
                                map["textList"] = textResultFormat(it)
                            }
                            map
                        }

                        // The reply is switched back to the main thread because Flutter channel
                        // replies must be sent on the platform thread.
                        withContext(Dispatchers.Main) {
                            result.success(retMap)
                        }
                        // startTime2 measures map building plus reply, while startTime measures
                        // from the method call to this point.
                        val endTime2 = System.currentTimeMillis()
                        Log.d("captureAnalysis------", "--------------------${endTime2 - startTime2}------------------")
                        val endTime = System.currentTimeMillis()
                        Log.d("captureAnalysis", "--------------------${endTime - startTime}------------------")
                    }
                }
            }.onFailure {
                it.printStackTrace()
                result.error("1", "拍照解析失败", it.message.toString())
            }


            // 边扫边拍解析，返回eventSink
            "startScanAnalysis" -> runCatching {
                val startTime = System.currentTimeMillis()
                // Clears the skip flag first so that the first frame after starting is analysed.
                jtScanObjView?.setSkip(false)
                jtScanObjView?.startScanAnalysis { dataBean ->
                    // 解析结束跳过，直到 Flutter 端完成之后调用 parseFinish 后方可继续
                    jtScanObjView?.setSkip(true)

                    // 解析结果
                    lifecycleScope.launch(CoroutineExceptionHandler { _, throwable ->
                        throwable.printStackTrace()
                        // A failed frame emits no event, so Flutter will not call parseFinish; the
                        // skip flag is cleared here so scanning can resume.
                        jtScanObjView?.setSkip(false)
                    }) {
                        val startTime2 = System.currentTimeMillis()
                        val retMap = withContext(Dispatchers.IO) {
                            val map = HashMap<String, Any?>()

                            // 条码
                            val codeList = dataBean.barCodeList
                            var code: String? = null
                            if (!codeList.isNullOrEmpty()) {
                                code = codeList.first().displayValue
                                val barCodeList = codeList.map { it.displayValue }.filter { !it.isNullOrBlank() }.joinToString(",")
                                map["code"] = code
                                map["barCodeList"] = barCodeList
                            }

                            // 存储图片并获取路径
                            val path = bitmapToFile(code, dataBean.bitmap)
                            if (!path.isNullOrEmpty()) {
                                map["bitmap"] = path
                            }

                            // JTScanObject 物体识别
                            val objectList = dataBean.detectedObjects?.flatMap { it.labels }
                                ?.map { LabelBean(it.text, it.confidence) }
                            if (!objectList.isNullOrEmpty()) {
                                map["objectList"] = labelList2Json(objectList)
                            }

                            // 图像分析
                            val imageLabelList = dataBean.imageLabels?.map { LabelBean(it.text, it.confidence) }
                            if (!imageLabelList.isNullOrEmpty()) {
                                map["labelList"] = labelList2Json(imageLabelList)
                            }

                            // 文本
                            dataBean.textResult?.let {
                                map["textList"] = textResultFormat(it)
                            }
                            map
                        }
                        withContext(Dispatchers.Main) {
                            // If no listener is attached, the event is dropped but skip stays true
                            // until parseFinish is called.
                            eventSink?.success(retMap)
                        }
                        val endTime2 = System.currentTimeMillis()
                        Log.d("startScanAnalysis------", "--------------------${endTime2 - startTime2}------------------")
                        val endTime = System.currentTimeMillis()
                        Log.d("startScanAnalysis", "--------------------${endTime - startTime}------------------")

                    }
                }
                // Flutter gets success as soon as the callback is registered; the scan results
                // themselves arrive only through the event channel.
                result.success(null)
            }.onFailure {
                it.printStackTrace()
                Log.e("startScanAnalysis", "边扫边拍解析失败")
                result.error("1", "边扫边拍解析失败", it.message.toString())
            }

            // 解析结束
            "parseFinish" -> {
                // 设置解析跳过为false，继续解析
                jtScanObjView?.setSkip(false)
                result.success(null)
            }

            // 文件解析
            "fileAnalysis" -> runCatching {
                // The argument is taken as a file path; with no argument, path is null and is
                // still passed to fileAnalysis.
                val path = call.arguments?.toString()
                lifecycleScope.launch(CoroutineExceptionHandler { _, throwable ->
                    throwable.printStackTrace()
                    result.error("1", "文件解析失败", throwable.message.toString())
                }) {
                    val map = HashMap<String, Any?>()
                    withContext(Dispatchers.IO) {
                        val startTime = System.currentTimeMillis()
                        // fileAnalysis runs on the IO dispatcher and may return null, so every
                        // later access is null-safe; with a null result, the map holds only the
                        // "bitmap" entry.
                        val dataBean = jtScanObjView?.fileAnalysis(path)
                        // 条码
                        val codeList = dataBean?.barCodeList
                        if (!codeList.isNullOrEmpty()) {
                            val code = codeList.first().displayValue
                            val barCodeList = codeList.map { it.displayValue }.filter { !it.isNullOrBlank() }.joinToString(",")
                            map["code"] = code
                            map["barCodeList"] = barCodeList
                        }

                        // 图片路径即传入的文件路径
                        map["bitmap"] = path

                        // JTScanObject 物体识别
                        val objectList = dataBean?.detectedObjects?.flatMap { it.labels }
                            ?.map { LabelBean(it.text, it.confidence) }
                        if (!objectList.isNullOrEmpty()) {
                            map["objectList"] = labelList2Json(objectList)
                        }

                        // 图像分析
                        val imageLabelList = dataBean?.imageLabels?.map { LabelBean(it.text, it.confidence) }
                        if (!imageLabelList.isNullOrEmpty()) {
                            map["labelList"] = labelList2Json(imageLabelList)
                        }

                        // 文本
                        dataBean?.textResult?.let {
                            map["textList"] = textResultFormat(it)
                        }

                        val endTime = System.currentTimeMillis()
                        Log.d("fileAnalysis------", "--------------------${endTime - startTime}------------------")
                    }
                    withContext(Dispatchers.Main) {
                        result.success(map)
                    }
                }
            }.onFailure {
                it.printStackTrace()
                result.error("1", "文件解析失败", it.message.toString())
            }

            // 从flutter端设置相关配置信息
            "setScanConfig" -> runCatching {
                // A missing or non-integer argument becomes ScanType.SIMPLE (0).
                val scanConfig = call.arguments?.toString().let {
                    it?.toIntOrNull() ?: ScanType.SIMPLE
                }
                jtScanObjView?.setScanConfig(scanConfig)
                result.success(null)
            }.onFailure { result.error("1", it.message, null) }

            // 设置文本解析开关
            "openTextParse" -> runCatching {
                // Kotlin's toBoolean is true only for "true" in any letter case; null or any other
                // text gives false.
                val open = call.arguments?.toString().let {
                    it.toBoolean()
                }
                jtScanObjView?.openTextParse(open)
                result.success(null)
            }.onFailure { result.error("1", it.message, null) }

            // 设置最大文本解析次数
            "setMaxParseCount" -> {
                // A non-integer or missing argument passes null on to setMaxParseCount.
                val value = call.arguments?.toString().let { it?.toIntOrNull() }
                jtScanObjView?.setMaxParseCount(value)
                result.success(null)
            }

            // 重置空解析状态
            "resetEmptyParse" -> {
                jtScanObjView?.resetEmptyParse()
                result.success(null)
            }

            // 运单号为空时是否返回物体信息
            "setReturnObjWhenWaybillEmpty" -> runCatching {
                // Same non-strict parsing as openTextParse: only "true" in any letter case enables
                // it.
                val isReturn = call.arguments?.toString().toBoolean()
                jtScanObjView?.setReturnObjWhenWaybillEmpty(isReturn)
                result.success(null)
            }.onFailure { result.error("1", it.message, null) }

            // 闪屏开关
            "needSplash" -> {
                needSplash = call.arguments?.toString().toBoolean()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * 运单号只允许字母和数字，否则文件名使用随机值
     */
    private val regex = "^[a-zA-Z0-9]+$".toRegex()
    /**
     * Builds a JSON array of recognised lines, block by block, line by line. Double quotes are
     * removed and each line is quoted as a JSON string, e.g. lines ab and c"d give ["ab","cd"].
     * With no lines it returns "" rather than "[]".
     */
    private fun textResultFormat(textResult: Text): String {
        val textList = arrayListOf<String>()
        for (textBlock in textResult.textBlocks) {
            for (textLine in textBlock.lines) {
                val text = textLine.text
                // Only double quotes are stripped; JSONObject.quote then escapes any remaining
                // backslashes and control characters.
                textList.add(text.replace("\"",""))
            }
        }
        return if (textList.isNotEmpty()) {
            buildString {
                append("[")
                textList.forEachIndexed { index, s ->
                    append(JSONObject.quote(s))
                    // A comma is added between entries only, never after the last one.
                    if (index < textList.size - 1) {
                        append(",")
                    }
                }
                append("]")
            }
        } else ""
    }

    data class LabelBean(val text: String, val confidence: Float) {
        override fun toString(): String {
            // Produces one JSON-like object per label, e.g. text "cup" with confidence 0.8 gives
            // {"text":"cup","confidence":0.8} with a newline after each part.
            return "{\n\"text\":\"$text\",\n\"confidence\":$confidence\n}"
        }
    }

    /**
     * labelList 转成json
     */
    private fun labelList2Json(labelList: List<LabelBean>): String {
        // Wraps the entries in brackets with a newline after each one, e.g. two labels give
        // "[\n{…},\n{…}\n]". Callers only pass non-empty lists.
        return buildString {
            append("[")
            append("\n")
            labelList.forEachIndexed { index, ele ->
                append(ele.toString())
                if (index < labelList.size - 1) {
                    append(",")
                }
                append("\n")
            }
            append("]")
        }
    }

    /**
     * bitmap 转文件
     */
    private fun bitmapToFile(barCode: String?, bitmap: Bitmap?): String? {
        // With no bitmap there is nothing to save, so no file is created and no "bitmap" key is
        // added.
        if (bitmap == null) return null

        // 旋转 90 度后保存
        val matrix = Matrix()
        matrix.postRotate(90F)
        // A positive postRotate turns the image 90° clockwise, and the output has swapped
        // dimensions, e.g. 1280×720 becomes 720×1280; true enables bilinear filtering.
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        val filePath = getFilePath(barCode)
        val file = File(filePath)
        // An existing file at this path is removed before saving; the millisecond timestamp in the
        // name makes such a clash unlikely.
        if (file.exists()) {
            file.delete()
        }
        // The activity assertion throws if no activity is present; the OCR option is passed
        // through to the save routine unchanged.
        val result = FileUtils.saveImage(activity!!, filePath, rotated, option)
        // Both bitmaps are recycled whether or not the save succeeded, which frees their pixel
        // memory once the file is written.
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
        if (!rotated.isRecycled) {
            rotated.recycle()
        }
        // The path is returned only when saveImage reports success, so callers add the key only
        // for files that were written.
        return if (result) filePath else null
    }

    /**
     * 获取文件路径
     */
    private fun getFilePath(waybillNo: String?): String {
        val name: String
        // A null or empty value gives "empty_" plus a UUID with its dashes removed (32 hex
        // characters).
        if (waybillNo.isNullOrEmpty()) {
            name = "empty_${UUID.randomUUID().toString().replace("-", "")}"
        } else if (waybillNo.matches(regex)) {
            name = waybillNo
        } else {
            // Any other value, e.g. "AB-12", gets a bare UUID name with the dashes removed.
            name = UUID.randomUUID().toString().replace("-", "")
        }
        // The final path is "<filesDir>/<name>_<millis>.jpg", e.g.
        // "<filesDir>/JT123_<millis>.jpg".
        return "${activity?.filesDir?.path}/$name" + "_${System.currentTimeMillis()}" + ".jpg"
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Keeps the sink from the Dart listener; it replaces any sink from an earlier listen.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        // Clearing the sink stops delivery of events, but it does not stop the camera analysis
        // itself.
        eventSink = null
    }
}
