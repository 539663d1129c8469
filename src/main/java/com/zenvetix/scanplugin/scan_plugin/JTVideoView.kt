/*
 * Inflates the record-button and preview layout and passes button gestures to a JTOcrManager that
 * runs in video mode. A start gesture begins recording, a normal end stops it, and a press that is
 * too short cancels it. The other gestures are ignored. Results go into the LiveData that was
 * given to init, and close and destroy forward to the manager.
 */
package com.zenvetix.scanplugin.scan_plugin

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.zenvetix.scanplugin.scan_plugin.databinding.ViewVideoBinding
import com.obreno.ocr.AnalyzerResult
import com.obreno.ocr.JTOcrManager
import com.obreno.ocr.view.RecordButton

class JTVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val binding: ViewVideoBinding = ViewVideoBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Nullable because the manager is created asynchronously inside init's post.
     */
    private var ocrManager: JTOcrManager? = null

    /**
     * Picture, zoom and error callbacks have no effect in this view.
     */
    private val captureListener = object : RecordButton.CaptureListener {
        override fun takePictures() {
        }

        override fun recordShort(time: Long) {
            ocrManager?.cancelRecord()
        }

        override fun recordStart() {
            ocrManager?.startRecord()
        }

        override fun recordZoom(zoom: Float) {
        }

        override fun recordError() {
        }

        override fun recordEnd(time: Long) {
            ocrManager?.stopRecord()
        }
    }

    init {
        binding.recordBtn.setCaptureListener(captureListener)
    }

    /**
     * The manager is created in post, after the preview is attached. Until then, and after
     * destroy(), ocrManager is null and button callbacks and close() do nothing.
     */
    fun init(resultLiveData: MutableLiveData<AnalyzerResult>) {
        binding.videoPreview.post {
            // Casting the root context throws ClassCastException if that context is not a
            // LifecycleOwner.
            val manager = JTOcrManager(
                binding.root.context as LifecycleOwner,
                resultLiveData,
                binding.videoPreview,
                null
            ).apply {
                // The option is set before openCamera, so the camera opens in VIDEO mode.
                option = JTOcrManager.OcrOption(false, JTOcrManager.EOcrType.VIDEO, null, null)
            }
            ocrManager = manager
            manager.openCamera()
        }
    }

    fun close() {
        ocrManager?.closeCamera()
    }

    fun destroy() {
        // The manager is destroyed before the reference is dropped, so its resources are released
        // first.
        ocrManager?.destroy()
        ocrManager = null
    }

    fun setDuration(duration: Int) {
        // The value is passed to RecordButton unchanged; through the channel it defaults to 10.
        binding.recordBtn.setDuration(duration)
    }
}
