package com.obreno.ocr

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import com.obreno.ocr.OcrFrames.QR
import com.obreno.ocr.OcrFrames.camera
import com.obreno.ocr.OcrFrames.draw
import com.obreno.ocr.OcrFrames.waitFor
import com.obreno.ocr.view.RecordButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordActivityTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        draw(File(OcrFrames.folder(), "f.png"), qr = QR)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** Started by its intent for a result, as startForResult does. */
    private fun startRecordActivity(): RecordActivity {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        RecordActivity.startForResult(host)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(RecordActivity.REQ_CODE_VIDEO_RECORD, started.requestCode)
        val activity = Robolectric.buildActivity(RecordActivity::class.java, started.intent).setup().get()
        looper.idle()
        waitFor { camera(activity.ocrManager) != null }
        return activity
    }

    /** Frames the VideoCapture stand-in holds so far (they arrive in real time, the button runs on the looper clock). */
    private fun recordedFrames(button: RecordButton): Int {
        val manager = (button.context as RecordActivity).ocrManager
        val capture = JTOcrManager::class.java.getDeclaredField("mVideoCapture").apply { isAccessible = true }.get(manager)
        return (capture.javaClass.getDeclaredField("frames").apply { isAccessible = true }.get(capture) as List<*>).size
    }

    /** Presses the record button, records for a while, and lifts the finger after [holdMs] unless null. */
    private fun record(button: RecordButton, holdMs: Long, liftAfter: Boolean = true) {
        val t = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        looper.idleFor(Duration.ofMillis(RecordButton.HOLD_MS))
        waitFor { recordedFrames(button) >= 3 }
        looper.idleFor(Duration.ofMillis(holdMs))
        if (liftAfter) {
            val up = SystemClock.uptimeMillis()
            button.dispatchTouchEvent(MotionEvent.obtain(t, up, MotionEvent.ACTION_UP, 10f, 10f, 0))
        }
        looper.idle()
    }

    private fun videoOf(activity: RecordActivity): File {
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val video = File(shadowOf(activity).resultIntent.getStringExtra("video")!!)
        val bytes = video.readBytes()
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals("AVI ", String(bytes, 8, 4))
        return video
    }

    @Test
    fun holdToRecordReturnsTheVideo() {
        val activity = startRecordActivity()
        record(activity.findViewById(R.id.record_btn), 1500)
        val video = videoOf(activity)
        assertEquals(activity.externalCacheDir, video.parentFile)
        assertTrue(video.name.matches(Regex("\\d+\\.mp4")))
    }

    @Test
    fun shortPressCancelsAndDurationLimitEnds() {
        val activity = startRecordActivity()
        val button = activity.findViewById<RecordButton>(R.id.record_btn)
        record(button, 300)
        assertFalse(activity.isFinishing)
        assertEquals(0, activity.externalCacheDir!!.listFiles()!!.count { it.name.endsWith(".mp4") })

        button.setDuration(2)
        record(button, 2000, liftAfter = false)
        videoOf(activity)
    }
}
