/*
 * Embeds a camera scan view in Flutter and connects it through two channels per view: a method
 * channel that takes control commands and an event channel that pushes scan results. Results reach
 * this class through a LiveData it shares with JTScanView, and it observes them against the
 * lifecycle passed in. Each result is reduced to its first decoded string and sent, with any image
 * bytes, to the Dart listener. A parsing flag gates delivery, so only one result goes out until
 * Dart sends parseFinish or startScan.
 */
package com.zenvetix.scanplugin.scan_plugin

import android.app.Activity
import android.util.Log
import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope

import com.obreno.ocr.AnalyzerResult
import com.obreno.ocr.JTOcrManager

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JTScanPlatformView(
    activity: Activity?,
    binaryMessenger: BinaryMessenger,
    viewId: Int,
    private val _lifecycle: Lifecycle
) : PlatformView, MethodChannel.MethodCallHandler, LifecycleOwner,
    EventChannel.StreamHandler {
    /**
     * Passed to JTScanView.init, which hands it to the OCR manager; the observer in init turns
     * each posted AnalyzerResult into an event.
     */
    private val resultLiveData = MutableLiveData<AnalyzerResult>()
    private val method: MethodChannel
    private var eventChannel: EventChannel

    private var eventSink: EventChannel.EventSink? = null
    private var jtScanView: JTScanView

    private var parsing: Boolean = false

    init {
        // The view id is part of each channel name, so view 3 takes commands on scanController_3
        // and emits on scanResult_3, and several views can run side by side.
        method = MethodChannel(binaryMessenger, "scanController_$viewId")
        method.setMethodCallHandler(this)
        eventChannel = EventChannel(binaryMessenger, "scanResult_$viewId")
        eventChannel.setStreamHandler(this@JTScanPlatformView)
        // Activity must be non-null, or construction throws here.
        jtScanView = JTScanView(activity!!)
        jtScanView.init(resultLiveData)
        // LiveData only delivers while _lifecycle is at least STARTED, so no results are forwarded
        // while the host is stopped.
        resultLiveData.observe(this@JTScanPlatformView) {
            val backData = ArrayList<String>()
            when (it.ocrType) {
                JTOcrManager.EOcrType.QRCODE -> {
                    it.qrcodeList?.forEach { barcode ->
                        barcode.rawValue?.let { value ->
                            backData.add(value)
                        }
                    }
                    onScanResultJob(backData, it.byteArray)
                }
                JTOcrManager.EOcrType.BARCODE -> {
                    it.barcodeList?.forEach { barcode ->
                        barcode.rawValue?.let { value ->
                            backData.add(value)
                        }
                    }
                    onScanResultJob(backData, it.byteArray)

                }
                JTOcrManager.EOcrType.QRCODE_BARCODE -> {
                    it.barcodeList?.forEach { barcode ->
                        barcode.rawValue?.let { value ->
                            backData.add(value)
                        }
                    }
                    onScanResultJob(backData, it.byteArray)
                }
                else -> {}
            }
        }
    }

    private fun onScanResultJob(array: List<String>?, bitmap: ByteArray?) {
        if (array.isNullOrEmpty()) return
        // Stays true from the last emission until parseFinish or startScan clears it, and after
        // stopScan; any result that arrives in that window is dropped.
        if(parsing) return
        parsing = true
        // Runs in the scope tied to _lifecycle, so the job is cancelled when that lifecycle is
        // destroyed; the send switches back to Main to reach the event sink.
        lifecycleScope.launch(context = Dispatchers.IO) {
            val backData = HashMap<String, Any>()
            // Only the first decoded value is forwarded; entries with a null rawValue were already
            // skipped when the list was built.
            backData["code"] = array[0]
            bitmap?.let {
                backData["bitmap"] = it
            }
            withContext(Dispatchers.Main) {
                // With no active listener, eventSink is null and nothing is sent, but parsing
                // remains true.
                eventSink?.success(backData)
            }
        }
    }



    override fun getView(): View {
        return jtScanView
    }

    override val lifecycle: Lifecycle
        get() = _lifecycle

    /**
     * Releases the OCR manager and detaches both handlers, so later channel traffic no longer
     * reaches this disposed view.
     */
    override fun dispose() {
        jtScanView.destroy()
        method.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.e("onMethodCall", call.method)
        when (call.method) {
            "startScan" -> {
                parsing = false
                jtScanView.start()
            }
            "stopScan" -> {
                parsing = true
                jtScanView.stop()
            }
            "enableTorch" -> {
               // Arguments are turned into strings and must be exactly "true" or "false"; anything
               // else, or null, is ignored but still answered with success.
               call.arguments?.toString()?.toBooleanStrictOrNull()?.let {
                   jtScanView.enableTorch(it)
               }
            }
            "takeBitmap" -> {
                call.arguments?.toString()?.toBooleanStrictOrNull()?.let {
                    jtScanView.enableTakeBitmap(it)
                }
            }
            "warnText" -> {
                jtScanView.setWarnText(call.arguments?.toString())
            }
            "cameraOverlayVisible" -> {
                call.arguments?.toString()?.toBooleanStrictOrNull()?.let {
                    jtScanView.changeCameraOverlayState(it)
                }
            }
            "parseFinish" -> {
                // Lets the next scan result through once Dart has handled the previous one.
                parsing = false
            }
            else -> return result.notImplemented()
        }
        result.success(null)
    }

    /**
     * Events can only be sent between onListen and onCancel.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        this.eventSink = null
    }
}
