/*
 * Wraps a JTCaptureView as a Flutter platform view and drives it from Dart over a method channel
 * unique to the view id. Construction creates the view with the LiveData that receives analysis
 * results and with the compression settings. onMethodCall maps each channel method to a camera
 * operation and replies through MethodChannel.Result; asynchronous operations reply from inside
 * the view's callbacks. dispose destroys the view and detaches the handler, after which calls no
 * longer reach the view.
 */
package com.zenvetix.scanplugin.scan_plugin

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.obreno.ocr.AnalyzerResult
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File

class JTCapturePlatformView(
    activity: Activity?,
    messenger: BinaryMessenger,
    viewId: Int,
    override val lifecycle: Lifecycle,
    private var needCompression: Boolean,
    private var compressionQuality: Int,
) : PlatformView, MethodChannel.MethodCallHandler, LifecycleOwner {

    private val resultLiveData = MutableLiveData<AnalyzerResult>()
    /**
     * The view id in the name keeps the channels of several views apart; for example, viewId 3
     * listens on captureController_3.
     */
    private val method = MethodChannel(messenger, "captureController_$viewId").apply {
        setMethodCallHandler(this@JTCapturePlatformView)
    }

    /**
     * Set by the needSplash method. When true, every capture call briefly flashes the view white.
     */
    private var needSplash = false
    /**
     * Construction requires a non-null activity. The field is nullable so dispose can release the
     * view.
     */
    private var jtCaptureView: JTCaptureView? = JTCaptureView(activity!!).apply {
        init(resultLiveData, needCompression, compressionQuality)
    }

    override fun getView(): View {
        return jtCaptureView!!
    }

    override fun dispose() {
        jtCaptureView?.destroy()
        jtCaptureView = null
        // Detaching the handler stops further Dart calls from reaching the destroyed view.
        method.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "enableTorch" -> call.arguments?.toString()?.toBooleanStrictOrNull()?.let {
                jtCaptureView?.enableTorch(it)
            }.also { result.success(null) }

            "open" -> call.arguments?.toString()?.toBooleanStrictOrNull().let {
                // Exactly "true" selects the front camera; "false", null or anything else opens
                // the back camera.
                jtCaptureView?.openCamera(if (it == true) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA)
                result.success(null)
            }

            "close" -> jtCaptureView?.closeCamera().also { result.success(null) }

            "pictureAnalysis" -> call.arguments.toString().let { url ->
                if (url.isBlank()) {
                    result.error("-1", "path为空，无法解析", "")
                } else runCatching {
                    // The path from Dart becomes a file Uri, and the reply is sent from the
                    // analysis callback. An exception thrown by this call is reported as error
                    // code -1 with its message.
                    jtCaptureView?.pictureAnalysis(Uri.fromFile(File(url))) {
                        result.success(it)
                    }
                }.onFailure {
                    it.printStackTrace()
                    result.error("-1", "解析异常", it.message)
                }
            }

            "capture" -> {
                // A strict "true" asks for capture plus analysis. Anything else does a plain
                // capture whose reply carries a null result.
                val isAnalysis = call.arguments?.toString()?.toBooleanStrictOrNull() == true
                if (isAnalysis) {
                    jtCaptureView?.takeAndAnalysis { path, ret ->
                        runCatching {
                            // The reply is wrapped so that a failing success call is only logged
                            // and does not propagate out of the callback.
                            result.success(hashMapOf("path" to path, "result" to ret))
                        }.onFailure {
                            it.printStackTrace()
                        }
                    }
                } else {
                    jtCaptureView?.capture { path ->
                        runCatching {
                            result.success(hashMapOf("path" to path, "result" to null))
                        }.onFailure {
                            it.printStackTrace()
                        }
                    }
                }

                // The flash is timed on the view's root. The white foreground appears after 120 ms
                // and is cleared 60 ms later, so it shows from 120 to 180 ms after the request,
                // regardless of when the capture finishes.
                if (needSplash)
                    jtCaptureView?.apply {
                        binding.root.postDelayed({
                            binding.root.foreground = ColorDrawable(Color.WHITE)
                            binding.root.postDelayed({ binding.root.foreground = null }, 60)
                        }, 120)
                    }
            }

            "captureAnalysis" -> {
                // A strict "true" starts continuous analysis, and the reply is sent from its
                // callback. Anything else stops analysis and answers at once.
                if (call.arguments?.toString()?.toBooleanStrictOrNull() == true) {
                    jtCaptureView?.captureAnalysis { path, ret ->
                        runCatching {
                            result.success(hashMapOf("path" to path, "result" to ret))
                        }.onFailure {
                            it.printStackTrace()
                        }
                    }
                } else {
                    jtCaptureView?.stopImageAnalysis()
                    runCatching {
                        result.success(null)
                    }.onFailure {
                        it.printStackTrace()
                    }
                }
            }

            "needSplash" -> {
                // Unlike the other methods, this one uses lenient parsing, so "TRUE" also enables
                // the flash; a null argument disables it.
                needSplash = call.arguments?.toString()?.toBoolean() ?: false
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }
}
