/*
 * A FrameLayout that inflates a capture layout with a preview and an overlay, and builds a
 * JTOcrManager over them once init runs. Every other method goes through the nullable manager, so
 * it silently does nothing before the posted creation block has run or after destroy. The capture
 * methods pass the manager a callback and forward the base64 string, plus the saved path for some,
 * to the caller. Camera calls set the manager's enable flag together with opening or closing.
 */
package com.zenvetix.scanplugin.scan_plugin

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.zenvetix.scanplugin.scan_plugin.databinding.ViewCaptureBinding
import com.obreno.ocr.AnalyzerResult
import com.obreno.ocr.JTOcrManager

class JTCaptureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    val binding: ViewCaptureBinding =
        ViewCaptureBinding.inflate(LayoutInflater.from(context), this, true)
    private var ocrManager: JTOcrManager? = null

    fun init(resultLiveData: MutableLiveData<AnalyzerResult>, needCompression: Boolean, compressionQuality: Int) {
        // Creation is posted to the preview's message queue, so calls made straight after init
        // still see a null manager and are skipped.
        binding.capturePreview.post {
            // The hosting context must be a LifecycleOwner, such as an activity, or this cast
            // throws ClassCastException.
            ocrManager = JTOcrManager(
                binding.root.context as LifecycleOwner,
                resultLiveData,
                binding.capturePreview,
                binding.cameraOverlay
            ).apply {
                // CAMERA mode, with the compression settings taken as given to init.
                option = JTOcrManager.OcrOption(false, ocrType = JTOcrManager.EOcrType.CAMERA,needCompression = needCompression, compressionQuality = compressionQuality)
            }
        }
    }

    fun capture(takePhotoCallBack: ((String?) -> Unit)? = null) {
        // Only the base64 string reaches the caller; the path the manager reports is dropped.
        ocrManager?.analysisFile(onlyTakePic = true) { realPath, fileBase64 ->
            if (null != takePhotoCallBack) {
                takePhotoCallBack.invoke(
                    fileBase64
                )
            }
        }
    }

    /**
     * 触发拍照
     * takePhotoCallBack  返回分析结果
     */
    fun takeAndAnalysis(takePhotoCallBack: ((String?, String?) -> Unit)? = null) {
        ocrManager?.analysisFile(false, true) { realPath, fileBase64 ->
            if (null != takePhotoCallBack) {
                // The order is swapped relative to the manager's callback: base64 first, then the
                // path.
                takePhotoCallBack.invoke(
                    fileBase64,
                    realPath
                )
            }
        }
    }

    fun stopImageAnalysis(){
        ocrManager?.stopImageAnalysis()
    }

    /**
     * 触发拍照 - 不保存图片
     * takePhotoCallBack 回返拍摄保存路径
     */
    fun captureAnalysis(takePhotoCallBack: ((String?, String?) -> Unit)? = null) {
        ocrManager?.analysisFile {realPath,fileBase64->
            takePhotoCallBack?.invoke(fileBase64, realPath)
        }
    }

    /**
     *  识别指定的图片，当前直接回调 null
     */
    fun pictureAnalysis(uri: Uri, takePhotoCallBack: ((String?) -> Unit)? = null) {
        // The uri is ignored and the callback always receives null.
        takePhotoCallBack?.invoke(null)
    }

    /**
     * 闪光灯开关
     */
    fun enableTorch(open: Boolean) {
        ocrManager?.enableTorch(open)
    }

    /**
     * 开启相机
     */
    fun openCamera(cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA) {
        ocrManager?.let {
            it.enable = true
            it.openCamera(cameraSelector)
        }
    }

    /**
     * 关闭相机
     */
    fun closeCamera() {
        ocrManager?.let {
            it.enable = false
            it.closeCamera()
        }
    }

    fun destroy() {
        ocrManager?.destroy()
        // Clearing the reference makes every method a no-op until init is called again.
        ocrManager = null
    }


}
