/*
 * Runs the record screen end to end: a frame holding a QR code is written to the folder the camera
 * reads, a host activity launches RecordActivity for a result, and the captured intent builds the
 * real activity. Once its camera is bound, holding the record button for RecordButton.HOLD_MS plus
 * MIN_RECORD_MS and then lifting it finishes the activity with RESULT_OK and a video path.
 */
package com.obreno.ocr

import android.Manifest
import android.app.Activity
import android.app.Application
import androidx.fragment.app.FragmentActivity
import com.obreno.ocr.OcrFrames.QR
import com.obreno.ocr.OcrFrames.camera
import com.obreno.ocr.OcrFrames.draw
import com.obreno.ocr.OcrFrames.hold
import com.obreno.ocr.OcrFrames.waitFor
import com.obreno.ocr.view.RecordButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The library's record screen: started for a result, a held press returns the video. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordActivityTest {
    @Test
    fun holdToRecordReturnsTheVideo() {
        // OcrFrames.folder sets the jt.camera.* system properties, so it has to run before the
        // activity opens its camera.
        draw(File(OcrFrames.folder(), "f.png"), qr = QR)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        RecordActivity.startForResult(host)
        val started = shadowOf(host).nextStartedActivityForResult
        // Under Robolectric the host's launch is only recorded, so the recorded intent is reused
        // below to build RecordActivity.
        assertEquals(RecordActivity.REQ_CODE_VIDEO_RECORD, started.requestCode)
        val activity = Robolectric.buildActivity(RecordActivity::class.java, started.intent).setup().get()
        // The camera binds on other threads; waitFor idles the main looper until the manager's
        // private mCamera field is set.
        waitFor { camera(activity.ocrManager) != null }
        activity.ocrManager.cancelRecord() // a cancel while nothing records keeps the next video
        hold(activity.findViewById(R.id.record_btn), RecordButton.MIN_RECORD_MS)
        // The activity finishes some time after the button is lifted, so the looper keeps running
        // until isFinishing holds.
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result intent carries the video's absolute path under the extra "video".
        val video = File(shadowOf(activity).resultIntent.getStringExtra("video")!!)
        assertEquals(activity.externalCacheDir, video.parentFile)
        // The first four bytes must read "RIFF", a RIFF container header.
        assertEquals("RIFF", String(video.readBytes(), 0, 4))
    }
}
