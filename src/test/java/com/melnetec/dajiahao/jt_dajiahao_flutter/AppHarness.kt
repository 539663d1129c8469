package com.melnetec.dajiahao.jt_dajiahao_flutter

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import backend.BackEnd
import com.bytedance.applog.AppLog
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CopyOnWriteArrayList

/**
 * App and MainActivity started from the manifest, the back-end stand-in on loopback, and the Dart
 * side of "flutter.call". WorkManager keeps its workers in [work] instead of running them.
 */
abstract class AppHarness {
    @get:Rule val tmp = TemporaryFolder()
    lateinit var backEnd: BackEnd
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val app get() = RuntimeEnvironment.getApplication()
    val work = CopyOnWriteArrayList<Runnable>()

    @Before
    fun startApp() {
        backEnd = BackEnd.start(tmp.newFolder("backend"))
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        WorkManager.initialize(app, Configuration.Builder().setExecutor { work.add(it) }.build())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stopBackEnd() = backEnd.stop()

    /**
     * Sends a method call as Dart does; the reply (NO_REPLY while none came, an error as its
     * FlutterException) and whether it came on the main thread are read through the returned holder.
     */
    fun send(method: String, args: Any? = null, channel: String = "flutter.call"): Reply {
        val reply = Reply()
        val codec = StandardMethodCodec.INSTANCE
        activity.flutterEngine!!.dartExecutor.dartSend(channel, codec.encodeMethodCall(MethodCall(method, args))) {
            reply.onMain = Looper.myLooper() == Looper.getMainLooper()
            reply.value = if (it == null) "notImplemented" else runCatching { codec.decodeEnvelope(it) }.getOrElse { e -> e }
        }
        idle()
        return reply
    }

    /** Sends and waits (running the main looper) up to millis for the reply. */
    fun call(method: String, args: Any? = null, millis: Long = 5000, channel: String = "flutter.call"): Any? {
        val reply = send(method, args, channel)
        waitFor(millis) { reply.value !== NO_REPLY }
        return reply.value
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(millis: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            idle()
            Thread.sleep(10)
        }
        return true
    }

    fun deviceLocation(latitude: Double, longitude: Double, accuracy: Float = 5f, ageMillis: Long = 0, mock: Boolean = false) =
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; this.accuracy = accuracy
            time = System.currentTimeMillis() - ageMillis; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(); isMock = mock
        })

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** The next activity the app started (from the activity or the application). */
    fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity

    /** AppLog events from index [from] on. */
    fun events(from: Int = 0): List<AppLog.Event> = AppLog.getEvents().drop(from)

    fun paths() = backEnd.received().map { it.path }

    /** Answers the activity's last permission request as Android does after the user chose. */
    fun answerPermissions(granted: Boolean) {
        val names = shadowOf(activity).lastRequestedPermission.requestedPermissions
        if (granted) grant(*names)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { if (granted) 0 else -1 }))
        idle()
    }

    class Reply { @Volatile var value: Any? = NO_REPLY; @Volatile var onMain = false }

    companion object {
        val NO_REPLY = Any()
        val ALL_LOCATION = arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS)
    }
}
