/*
 * Robolectric tests that drive the app's location features on top of AppHarness. They cover the
 * startLocation replies over the Flutter channel and permission requests answered one by one. They
 * check the mockType derived from build fingerprint, tags and the fix's mock flag, and taskChannel
 * starting and stopping the foreground service and its workers. They also cover the worker's
 * upload with its queue of failed fixes, and the service's timer ticks, alarms and restart paths.
 * Simulated device fixes go in. The local back end's request log, AppLog events, alarms and
 * started services are what the tests read back.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.content.ContextWrapper
import android.content.Intent
import android.location.LocationManager
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.bytedance.applog.AppLog
import com.melnetec.dajiahao.jt_dajiahao_flutter.foregroundservice.LocationForegroundService
import com.melnetec.dajiahao.jt_dajiahao_flutter.foregroundservice.RestartReceiver
import com.melnetec.dajiahao.jt_dajiahao_flutter.retrofit.RetrofitFormNetwork
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.LocalUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.SystemMapUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.worker.Minute15Worker
import com.zenvetix.networkmanager.utils.PermissionType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.ServerSocket
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LocationTest : AppHarness() {
    /**
     * Both getters fetch the shadow again on each use, so they always reflect the current
     * application's services.
     */
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** "startLocation" while the device keeps reporting the given fix (advancing the clock for retries). */
    private fun startLocation(accuracy: Float = 5f, ageMillis: Long = 0, mock: Boolean = false): Map<*, *> {
        // For a mock fix, a mock-flagged last known GPS location is also set before the request is
        // sent.
        if (mock) locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, android.location.Location("gps").apply { isMock = true })
        val reply = send("startLocation")
        // Each poll reports the fix again and advances the main looper by 100 ms, so delayed
        // retries inside the app come due. The wait gives up after 10 s of wall time, which fails
        // the assertion.
        assertTrue(waitFor(10_000) {
            deviceLocation(22.5431, 114.0579, accuracy, ageMillis, mock)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            reply.value !== NO_REPLY
        })
        // A reply that is not a map, such as a decoded FlutterException, fails this cast.
        return reply.value as Map<*, *>
    }

    /** Runs block on another thread while the device reports a fix in Shanghai. */
    private fun withFix(block: () -> Unit) {
        // The block runs off the main thread while this thread keeps reporting a fix and idling
        // the looper, so work that waits on a location callback can finish. There is no timeout:
        // the loop ends only when the block returns.
        val t = thread { block() }
        while (t.isAlive) { deviceLocation(31.2352, 121.5065); idle(); Thread.sleep(20) }
    }

    /**
     * Milliseconds until the next scheduled alarm, as a Double for assertEquals with a tolerance.
     * It throws if no alarm is scheduled.
     */
    private fun alarmIn() = (alarms.peekNextScheduledAlarm()!!.triggerAtTime - System.currentTimeMillis()).toDouble()

    /**
     * Bodies of the back end's uploadLocation requests, parsed as JSON objects in the order
     * received.
     */
    private fun uploads() = backEnd.received().filter { it.path.endsWith("/uploadLocation") }.map { JSONObject(it.text()) }

    @Test
    fun withoutPermissionTheReplyComesAtOnceThenTrackingFillsTheCache() {
        // Without permissions the first call answers at once with null coordinates and the
        // no-permission result text, then asks for fine location.
        val first = call("startLocation") as Map<*, *>
        assertEquals(mapOf("longitude" to null, "latitude" to null, "result" to "定位失败:没有权限"), first)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerPermissions(granted = true)
        assertNotNull(SystemMapUtil.mLocationClient)
        deviceLocation(31.2352, 121.5065)
        // A condition that is never true turns waitFor into running the looper for 3 s, enough for
        // the tracking fix to reach the cache.
        waitFor(3000) { false }
        val cached = call("startLocation") as Map<*, *>
        assertEquals(121.5065, cached["longitude"])
        assertEquals("上海市浦东新区世纪大道100号", cached["address"])
        assertEquals("上海市", cached["city"])
        assertEquals("310115", cached["adCode"])
        assertEquals("上海市浦东新区世纪大道100号", LocalUtil.lastAddress)
    }

    @Test
    fun withPermissionOneFixIsTakenAndItsResultDescribed() {
        grant(*ALL_LOCATION)
        val fix = startLocation()
        assertEquals(114.0579, fix["longitude"])
        assertEquals(22.5431, fix["latitude"])
        // The result text holds JSON objects joined by "},{". Taking the part before the join and
        // closing it gives the first object: "{a},{b}" becomes "{a" + "}" = "{a}".
        val amap = JSONObject((fix["result"] as String).substringBefore("},{") + "}")
        assertEquals(0, amap.getInt("errorCode"))
        assertEquals(1, amap.getInt("locationType"))
    }

    @Test
    fun staleOrLowTrustFixesAreRetriedUpToTheLimitThenFail() {
        grant(*ALL_LOCATION)
        // A 25-second-old fix and an 800 m accuracy fix both end in the failure text once retries
        // run out.
        assertTrue((startLocation(ageMillis = 25_000)["result"] as String).startsWith("Amap定位失败"))
        assertTrue((startLocation(accuracy = 800f)["result"] as String).startsWith("Amap定位失败"))
        // with the low-trust switch off, the same fix is accepted
        File(backEnd.dir(), "console").mkdirs()
        File(backEnd.dir(), "console/intervene.json").writeText(
            """[{"applicationCode":"YOUR_APP_CODE","interveneVersion":1,"interveneCode":"GY05132082","status":"0"}]""")
        // init makes the app fetch queryInterveneConfigList from the back end. The extra 500 ms of
        // looper lets the reply be applied before the next fix.
        send("init")
        assertTrue(waitFor(5000) { backEnd.received().any { it.path.endsWith("queryInterveneConfigList") } })
        waitFor(500) { false }
        assertEquals(114.0579, startLocation(accuracy = 800f)["longitude"])
    }

    @Test
    fun mockTypeIsMockFlagThenEmulatorThenRooted() {
        grant(*ALL_LOCATION)
        // Traced values: emulator fingerprint with test-keys gives 2, another fingerprint with
        // test-keys gives 3, release-keys gives 0. Emulator fingerprint with test-keys plus a mock
        // fix gives 1, so the mock flag outranks both build checks.
        ShadowBuild.setFingerprint("generic/sdk_gphone/emu:15")
        ShadowBuild.setTags("test-keys")
        assertEquals(2, startLocation()["mockType"])
        ShadowBuild.setFingerprint("brand/device:15/release-keys")
        assertEquals(3, startLocation()["mockType"])
        ShadowBuild.setTags("release-keys")
        assertEquals(0, startLocation()["mockType"])
        ShadowBuild.setFingerprint("generic/sdk_gphone/emu:15")
        ShadowBuild.setTags("test-keys")
        assertEquals(1, startLocation(mock = true)["mockType"])
    }

    @Test
    fun aFailedFixGivesTheErrorReply() {
        grant(*ALL_LOCATION)
        // no fix within 8 s: the error reply comes on the main thread, as the channel requires
        val timedOut = send("startLocation")
        assertTrue(waitFor(12_000) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); timedOut.value !== NO_REPLY })
        assertTrue(timedOut.onMain)
        assertTrue(((timedOut.value as Map<*, *>)["result"] as String).startsWith("Amap定位失败,DeviceId:"))

        // With location off, a plain call gets the failure reply with a null longitude.
        locations.setLocationEnabled(false)
        val failed = call("startLocation") as Map<*, *>
        assertNull(failed["longitude"])
        assertTrue((failed["result"] as String).startsWith("Amap定位失败,DeviceId:"))
    }

    @Test
    fun taskChannelStartsAndStopsTracking() {
        grant(*ALL_LOCATION)
        // Events are counted from this mark, so events logged before the test starts are ignored.
        val mark = AppLog.getEvents().size
        assertEquals(true, call("taskChannel", mapOf("hasTask" to true)))
        assertTrue(LocationForegroundService.shouldRestart)
        assertEquals(LocationForegroundService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        assertTrue(events(mark).any { it.name == "location_trace" && it.params.getBoolean("background_location_permission") })
        val workManager = WorkManager.getInstance(app)
        val tag = Minute15Worker::class.java.name
        // WorkManager records requests asynchronously, hence the wait. Two Minute15Worker requests
        // are expected while tracking is on.
        assertTrue(waitFor(5000) { workManager.getWorkInfosByTag(tag).get().size == 2 })

        // Turning tracking off clears shouldRestart, stops the service and cancels every request
        // with the worker's tag.
        assertEquals(true, call("taskChannel", mapOf("hasTask" to false)))
        assertFalse(LocationForegroundService.shouldRestart)
        assertEquals(LocationForegroundService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        assertTrue(waitFor(5000) { workManager.getWorkInfosByTag(tag).get().all { it.state == WorkInfo.State.CANCELLED } })
    }

    @Test
    fun taskChannelWithoutPermissionsAsksForThemInTurnThenStartsTracking() {
        // Without permissions the call still answers true, but no service starts and only one
        // worker request is queued until the permissions arrive.
        assertEquals(true, call("taskChannel", mapOf("hasTask" to true)))
        assertNull(shadowOf(activity).nextStartedService)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertTrue(waitFor(5000) { WorkManager.getInstance(app).getWorkInfosByTag(Minute15Worker::class.java.name).get().size == 1 })
        answerPermissions(granted = true)
        // After fine location is granted, a dialog explains background location. Only its button
        // click leads to the background request, then the notification request. The service starts
        // after the last grant.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(PermissionType.LOCATION_BACK.desc, dialog.findViewById<TextView>(R.id.tv_des).text)
        dialog.findViewById<TextView>(R.id.btn).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(Manifest.permission.ACCESS_BACKGROUND_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerPermissions(granted = true)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertNull(shadowOf(activity).nextStartedService)
        answerPermissions(granted = true)
        assertEquals(LocationForegroundService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
    }

    @Test
    fun theWorkerUploadsAFixWithItsAddressAndQueuesWhatFails() {
        grant(*ALL_LOCATION)
        LocalUtil.saveUsername("D1001") // the back-end refuses an upload without staffNo
        // The back end URL points at loopback port 1, so this doLocation cannot upload and its fix
        // is stored locally, leaving one queued entry.
        System.setProperty("jt.backend.url", "http://127.0.0.1:1/")
        withFix { Minute15Worker.doLocation() }
        assertEquals(1, LocalUtil.readLocationData().size)
        ServerSocket(0).use { silent -> // takes the connection and never answers: the call fails in seconds
            System.setProperty("jt.backend.url", "http://127.0.0.1:${silent.localPort}/")
            val upload = RetrofitFormNetwork.getApiManager().uploadLocation(mapOf("staffNo" to "D1001"))
            val caller = thread { runCatching { upload.execute() } }
            // Waits at most 10 s. A caller still alive then means the client has no effective
            // timeout. cancel runs either way so the thread ends.
            caller.join(10_000)
            val hung = caller.isAlive
            upload.cancel()
            assertFalse(hung)
        }
        System.setProperty("jt.backend.url", backEnd.url())

        // The harness executor stores the worker's runnable in work instead of running it, so the
        // test runs it itself under a fix.
        Minute15Worker.startOneTimeTask()
        assertTrue(waitFor(5000) { work.isNotEmpty() })
        withFix { work.removeAt(0).run() }
        // One upload carries both fixes: the queued one first with an empty address, then the new
        // one with its address. The local queue is emptied after success.
        val sent = uploads().single().getJSONArray("locations")
        assertEquals(2, sent.length())
        assertEquals("", sent.getJSONObject(0).getString("address"))
        assertEquals("上海市浦东新区世纪大道100号", sent.getJSONObject(1).getString("address"))
        assertEquals(121.5065, sent.getJSONObject(1).getDouble("longitude"), 0.0)
        assertEquals("Android", backEnd.received().last { it.path.endsWith("/uploadLocation") }.header("Platform"))
        assertTrue(LocalUtil.readLocationData().isEmpty())
    }

    @Test
    fun theServiceRunsInTheForegroundReportsEveryThirdTickAndStopsWhenTrackingEnds() {
        grant(*ALL_LOCATION)
        LocationForegroundService.shouldRestart = true
        val mark = AppLog.getEvents().size
        // startCommand(0, 1) passes flags 0 and start id 1, the same arguments the system gives a
        // first start.
        val service = Robolectric.buildService(LocationForegroundService::class.java).create().startCommand(0, 1).get()
        assertEquals("正在运行", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        assertTrue(events(mark).any { it.name == "start_service" })
        // the service's own timer task, run tick by tick
        val timer = LocationForegroundService::class.java.getDeclaredField("timer").apply { isAccessible = true }.get(service) as Timer
        val queue = Timer::class.java.getDeclaredField("queue").apply { isAccessible = true }.get(timer)
        val task = (queue.javaClass.getDeclaredField("queue").apply { isAccessible = true }.get(queue) as Array<*>)[1] as TimerTask
        timer.cancel()
        // Four ticks produce two uploads, which fits a report on the first tick and on every third
        // after it.
        repeat(4) { withFix { task.run() } }
        assertEquals(2, uploads().size)
        // the reposts update the notification without alerting again
        assertTrue(shadowOf(service).lastForegroundNotification.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)

        // Screen off is logged and arms an alarm about 60 s ahead, within the 1 s tolerance.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertTrue(events(mark).any { it.name == "screen_off" })
        assertEquals(60_000.0, alarmIn(), 1000.0)

        // With the flag cleared, the next tick stops the service, logs stop_service and leaves no
        // alarm scheduled.
        LocationForegroundService.shouldRestart = false
        task.run()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(events(mark).any { it.name == "stop_service" })
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun restartReceiverAndTaskRemovalBringTheServiceBack() {
        // With shouldRestart set, the receiver starts the service and arms an alarm about 60 s
        // ahead.
        LocationForegroundService.shouldRestart = true
        RestartReceiver().onReceive(app, Intent())
        assertEquals(LocationForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(60_000.0, alarmIn(), 1000.0)

        val controller = Robolectric.buildService(LocationForegroundService::class.java).create()
        // Removing the task arms an alarm about 1 s ahead; with the 1000 ms tolerance, anything
        // from 0 to 2 s passes. Destroying the service then re-arms it about 5 s ahead.
        controller.get().onTaskRemoved(null)
        assertEquals(1_000.0, alarmIn(), 1000.0)
        controller.destroy()
        assertEquals(5_000.0, alarmIn(), 1000.0)

        // With shouldRestart false, destroying the service leaves no alarm.
        LocationForegroundService.shouldRestart = false
        Robolectric.buildService(LocationForegroundService::class.java).create().destroy()
        assertNull(alarms.peekNextScheduledAlarm())
        // a start the system refuses (from the background) still leaves the next alarm armed
        RestartReceiver().onReceive(object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent?) = throw IllegalStateException("not allowed from the background")
        }, Intent())
        assertEquals(60_000.0, alarmIn(), 1000.0)
    }
}
