/*
 * A LinearLayout that inflates a layout holding scanObjView and forwards configuration, scanning
 * and file parsing to it. init must run first, with a LifecycleOwner context. Torch and camera
 * calls go through scanObjView's nullable cameraXManager. Once destroy clears that manager, those
 * calls do nothing.
 */
package com.zenvetix.scanplugin.scan_plugin

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.camera.core.CameraSelector
import androidx.lifecycle.LifecycleOwner
import com.zenvetix.scanplugin.scan_plugin.databinding.ViewScanObjectBinding
import com.obreno.ocr.bean.ScanObjectResult

class JTScanObjView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    val binding: ViewScanObjectBinding =
        ViewScanObjectBinding.inflate(LayoutInflater.from(context), this, true)

    fun init() {
        // Throws ClassCastException if the view was not inflated with a LifecycleOwner context.
        binding.scanObjView.init(binding.root.context as LifecycleOwner)
    }

    fun takeAndAnalysis(callBack: ((scanObjectResult: ScanObjectResult?) -> Unit)) {
        binding.scanObjView.takePhotoAnalysis(callBack)
    }

    fun setReturnObjWhenWaybillEmpty(flag: Boolean) {
        binding.scanObjView.setReturnObjWhenWaybillEmpty(flag)
    }

    fun openTextParse(switchTextParse: Boolean) {
        binding.scanObjView.openTextParse(switchTextParse)
    }

    fun startScanAnalysis(callBack: ((scanObjectResult: ScanObjectResult) -> Unit)) {
        // Starting is deferred by 200 ms on this view's queue, so the call returns before scanning
        // begins and results arrive later through callBack.
        postDelayed({
            binding.scanObjView.startScanAnalysis(callBack)
        }, 200)
    }

    fun setScanConfig(scanType: Int) {
        binding.scanObjView.setScanConfig(scanType)
    }

    fun setSkip(skip: Boolean) {
        binding.scanObjView.skip = skip
    }

    /**
     * 传入文件路径进行解析
     */
    fun fileAnalysis(filePath: String?): ScanObjectResult? {
        // Runs synchronously on the caller's thread and returns the parsed result, which may be
        // null.
        return binding.scanObjView.fileAnalysis(filePath)
    }

    fun setMaxParseCount(count: Int?) {
        // Null or non-positive counts fall back to 1: for example, null, 0 and -3 all give 1,
        // while 5 stays 5.
        if (null == count || count <= 0) {
            binding.scanObjView.setMaxParseCount(1)
        } else {
            binding.scanObjView.setMaxParseCount(count)
        }
    }

    /**
     * 重新扫描
     */
    fun resetEmptyParse() {
        binding.scanObjView.startEmptyImageAnalyzer()
    }


    fun enableTorch(open: Boolean) {
        binding.scanObjView.cameraXManager?.enableTorch(open)
    }

    fun openCamera(cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA) {
        binding.scanObjView.cameraXManager?.let {
            it.enable = true
            it.openCamera(cameraSelector)
        }
    }

    fun closeCamera() {
        binding.scanObjView.cameraXManager?.let {
            it.enable = false
            it.closeCamera()
        }
    }

    /**
     * The manager is destroyed and then set to null, so later torch and camera calls are skipped.
     */
    fun destroy() {
        binding.scanObjView.cameraXManager?.destroy()
        binding.scanObjView.cameraXManager = null
    }
}
