/*
 * Records a video in an activity and returns the saved file path to the caller. startForResult
 * launches it with REQ_CODE_VIDEO_RECORD, and onCreate builds a JTOcrManager in VIDEO mode that
 * shares this activity's liveData. The record button's callbacks start, stop or cancel the
 * recording on that manager. When a result carrying a videoPath arrives, it is put in the result
 * intent under "video" and the activity finishes.
 */
package com.obreno.ocr

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.camera.view.PreviewView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class RecordActivity : FragmentActivity() {

    private val previewView: PreviewView by lazy { findViewById(R.id.video_preview) }
    private val recordBtn: com.obreno.ocr.view.RecordButton by lazy { findViewById(R.id.record_btn) }
    val liveData = MutableLiveData<AnalyzerResult>()
    /**
     * Assigned only inside the block posted from onCreate, so it is unset until that block runs.
     */
    lateinit var ocrManager: JTOcrManager

    companion object {
        const val REQ_CODE_VIDEO_RECORD = 42173075

        fun startForResult(act: Activity) {
            val intent = Intent(act, RecordActivity::class.java)
            act.startActivityForResult(intent, REQ_CODE_VIDEO_RECORD)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record)
        // Deferred with post so the camera opens only after the preview view is attached and laid
        // out.
        previewView.post {
            val option =
                JTOcrManager.OcrOption(false, JTOcrManager.EOcrType.VIDEO, null, null)
            ocrManager = JTOcrManager(this, liveData, previewView, null).apply {
                this.option = option
            }
            ocrManager.openCamera()
        }
        recordBtn.setCaptureListener(listener)
        // Results without a videoPath are ignored, so only a finished recording closes the screen.
        liveData.observe(this, Observer {
            it.videoPath?.let { path ->
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("video", it.videoPath)
                })
                finish()
            }
        })
    }

    /**
     * As a property initializer, it is built during construction, so it already exists when
     * onCreate registers it.
     */
    val listener = object : com.obreno.ocr.view.RecordButton.CaptureListener {
        override fun takePictures() {

        }

        // A press too short to count discards the recording instead of stopping it, so no path is
        // delivered.
        override fun recordShort(time: Long) {
            ocrManager.cancelRecord()
        }

        override fun recordStart() {
            ocrManager.startRecord()
        }

        override fun recordEnd(time: Long) {
            ocrManager.stopRecord()
        }

        override fun recordZoom(zoom: Float) {
        }

        override fun recordError() {
        }
    }
}
