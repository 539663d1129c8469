/*
 * Wraps the scan layout in a FrameLayout and drives a JTOcrManager built on its camera preview and
 * overlay. init must run before the other calls, because every manager call is null-safe and does
 * nothing until then. destroy clears the manager, so the view stays inert afterwards.
 */
package com.zenvetix.scanplugin.scan_plugin

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.zenvetix.scanplugin.scan_plugin.databinding.ViewScanBinding
import com.obreno.ocr.AnalyzerResult
import com.obreno.ocr.JTOcrManager

class JTScanView : FrameLayout {

    private val binding: ViewScanBinding
    constructor(context: Context): this(context, null)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs){
        binding = ViewScanBinding.inflate(LayoutInflater.from(context), this, true)
    }

    private var ocrManager: JTOcrManager? = null


    /**
     * The inflated root's context is cast to LifecycleOwner, so the view must be created with a
     * context that is one, or this throws.
     */
    fun init(resultLiveData: MutableLiveData<AnalyzerResult>) {
        //初始化扫码
        ocrManager = JTOcrManager(
            binding.root.context as LifecycleOwner,
            resultLiveData,
            binding.cameraPreview,
            binding.cameraOverlay
        ).apply {
            //拿默认参数
            getOptionDefault().apply {
                // Edits the default option object and then assigns it back as the manager's
                // option: both code kinds, no OCR optimisation, and byte arrays requested in
                // results.
                this.ocrType = JTOcrManager.EOcrType.QRCODE_BARCODE
                this.isOcrOptimize = false
                this.needByteArray = true
                option = this
            }
        }
    }

    fun start() {
        ocrManager?.enable = true
        ocrManager?.openCamera()
    }

    fun stop() {

        ocrManager?.enable = false
        // Stopping ends image analysis as well as closing the camera.
        ocrManager?.closeCamera()
        ocrManager?.stopImageAnalysis()
    }

    fun switchFlash(open: Boolean) {
        ocrManager?.enableTorch(open)
    }


    fun setWarnText(warnText: String?) {
        ocrManager?.setWarnText(warnText)
    }

    fun enableTakeBitmap(enable: Boolean) {
        ocrManager?.enableTakeBitmap(enable)
    }

    fun enableTorch(enable: Boolean) {
        ocrManager?.enableTorch(enable)
    }

    fun changeCameraOverlayState(visibility: Boolean){
        if(visibility){
            binding.cameraOverlay.visibility = View.VISIBLE
        }else{
            // GONE rather than INVISIBLE, so the overlay also gives up its layout space.
            binding.cameraOverlay.visibility = View.GONE
        }
    }

    fun destroy() {
        ocrManager?.destroy()
        ocrManager = null
    }

}
