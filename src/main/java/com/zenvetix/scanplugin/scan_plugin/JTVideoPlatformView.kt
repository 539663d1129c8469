/*
 * Hosts a JTVideoView as a Flutter platform view and sends its recording results to Dart over a
 * method channel owned by this view. The constructor hands a shared LiveData to the view,
 * registers itself as the channel handler and observes that LiveData. For each result that has a
 * video path, it reads the frame closest to 1 microsecond, encodes it as PNG and sends the path
 * and bytes as "videoResult". Dart's "close" and "setDuration" calls arrive through onMethodCall,
 * and dispose releases the camera manager before unregistering.
 */
package com.zenvetix.scanplugin.scan_plugin

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.obreno.ocr.AnalyzerResult
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.ByteArrayOutputStream
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JTVideoPlatformView(
    activity: Activity?,
    binaryMessenger: BinaryMessenger,
    viewId: Int,
    override val lifecycle: Lifecycle,
    args: Any?
) : PlatformView, MethodChannel.MethodCallHandler,
    LifecycleOwner {
    /**
     * The name carries viewId, so each view instance gets its own channel, for example
     * "videoController_3", and Dart must use the same name.
     */
    private val method: MethodChannel = MethodChannel(
        binaryMessenger,
        "videoController_$viewId"
    )
    /**
     * Throws NullPointerException if no activity is passed.
     */
    private val jtVideoView: JTVideoView = JTVideoView(activity!!)

    private val resultLiveData = MutableLiveData<AnalyzerResult>()

    init {
        jtVideoView.init(resultLiveData)
        method.setMethodCallHandler(this)
        // Only Map arguments set the button label, read from key "text"; other argument types, or
        // a map without "text", leave the layout's label.
        if (args is Map<*, *>) {
            args["text"]?.let { jtVideoView.binding.tvBtnText.text = it.toString() }
        }

        // LiveData delivers to this observer only while the given lifecycle is at least STARTED.
        resultLiveData.observe(this) {
            it.videoPath?.let { path ->
                val mmr = MediaMetadataRetriever()
                mmr.setDataSource(path)
                // The time is in microseconds, and the returned frame may be null.
                val firstFrame = mmr.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST)
                mmr.release()
                // The frame is recycled inside bitmap2ByteArray and must not be used afterwards.
                val bytes = firstFrame?.let { frame -> bitmap2ByteArray(frame) }
                lifecycleScope.launch(Dispatchers.IO) {
                    val map = HashMap<String, Any?>()
                    map["video"] = it.videoPath
                    if (bytes != null) {
                        // The "bitmap" key is left out when no frame could be read.
                        map["bitmap"] = bytes
                    }
                    // Flutter channel methods must be called on the platform main thread.
                    withContext(Dispatchers.Main) {
                        method.invokeMethod("videoResult", map)
                    }
                }
            }
        }
    }

    /**
     * The quality value does not apply to lossless PNG, and the bitmap is recycled after encoding.
     */
    private fun bitmap2ByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()
        bitmap.recycle()
        return byteArray
    }

    override fun getView(): View {
        return jtVideoView
    }

    override fun dispose() {
        jtVideoView.destroy()
        // Clearing the handler stops Dart calls from reaching the destroyed view.
        method.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.e("onMethodCall", call.method)
        when (call.method) {
            "close" -> jtVideoView.close()
            "setDuration" -> jtVideoView.setDuration(call.arguments.toString().toIntOrNull() ?: 10)
            else -> return result.notImplemented()
        }
        result.success(null)
    }
}
