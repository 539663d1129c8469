/*
 * Drives MainActivity's platform-channel methods through the harness's call and send helpers. The
 * tests check the effects on preferences, started intents, dialogs, AppLog events, and the request
 * paths the local backend saw. Many behaviours are gated on init, which the helper below confirms
 * by waiting for the intervene-config query to reach the backend. Event checks record AppLog's
 * event count first, so that events(mark) sees only events raised afterwards.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.location.LocationManager
import android.provider.Settings
import android.widget.TextView
import com.bytedance.applog.AppLog
import com.melnetec.dajiahao.jt_dajiahao_flutter.foregroundservice.LocationForegroundService
import com.melnetec.dajiahao.jt_dajiahao_flutter.retrofit.RetrofitFormNetwork
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.LocalUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.SystemMapUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.U
import com.melnetec.dajiahao.jt_dajiahao_flutter.widget.LoadingDialog
import com.melnetec.dajiahao.jt_dajiahao_flutter.widget.MessageDialog
import com.zenvetix.android.sandbox.SandboxTestBase
import com.zenvetix.android.sandbox.db.WebAppDb
import com.zenvetix.android.sandbox.ui.JtWebActivity
import com.zenvetix.android.update.manager.view.AppUpdateDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppHarness() {

    /**
     * Sends "init" and treats the arrival of the intervene-config request at the backend as the
     * sign that init has run.
     */
    private fun init() {
        send("init")
        assertTrue(waitFor(5000) { "/interveneManagement/queryInterveneConfigList" in paths() })
    }

    /**
     * Calls setUserName. Passing null for both user and token acts as a logout, as a later test
     * shows.
     */
    private fun login(user: String?, token: String?) =
        call("setUserName", mapOf("userName" to user, "token" to token, "h5Version" to "2.0"))

    @Test
    fun appStartAppliesTheSavedLanguageAndClearsOfflinePagesOncePerVersion() {
        // A page left in the offline assets folder, used to see whether app start clears it.
        val page = File(app.filesDir, "JtOfflineWebAssets/pkg/index.html").apply { parentFile!!.mkdirs(); writeText("x") }
        App.app.onCreate()
        assertTrue(page.exists())
        // Removes the "1.4.1" marker from the language preferences and saves "en". The next
        // onCreate then clears the offline pages and applies English, while the first onCreate,
        // with the marker present, left the page alone.
        app.getSharedPreferences("language", 0).edit().remove("1.4.1").putString("current_language", "en").commit()
        App.app.onCreate()
        assertFalse(page.parentFile!!.exists())
        // The folder's contents are gone, but the root offline folder is recreated.
        assertTrue(File(app.filesDir, "JtOfflineWebAssets").isDirectory)
        assertEquals("en", app.resources.configuration.locales[0].language)
        app.getSharedPreferences("language", 0).edit().putString("current_language", "th").commit()
        // A configuration change re-applies whatever language is currently saved, here "th".
        App.app.onConfigurationChanged(Configuration())
        assertEquals("th", app.resources.configuration.locales[0].language)
    }

    @Test
    fun initRunsOnceAndGatesTheDeviceIdAndTheUser() {
        // Before init, getDeviceId returns an empty string and login stores no token.
        assertEquals("", call("getDeviceId"))
        assertNull(login("D0", "t0"))
        assertNull(LocalUtil.readToken())
        init()
        // A second init does not query the config again; the count stays at 1.
        send("init")
        assertTrue(waitFor(5000) { App.app.volcengineInit })
        assertEquals(1, paths().count { it == "/interveneManagement/queryInterveneConfigList" })
        assertEquals(U.generateUniqueDeviceId(app), call("getDeviceId"))
        assertTrue((call("getDeviceId") as String).isNotEmpty())
        assertEquals("", call("setLoginUsername"))
        assertEquals("pro", call("getCurrentEnv"))
    }

    @Test
    fun volcengineStaysOffWhenItsSwitchIsOn() {
        File(backEnd.dir(), "console").mkdirs()
        // Serves an intervene entry with status "1". After init, volcengine is expected to stay
        // uninitialised.
        File(backEnd.dir(), "console/intervene.json").writeText(
            """[{"applicationCode":"YOUR_APP_CODE","interveneVersion":1,"interveneCode":"GY06733857","status":"1"}]""")
        init()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // A check that never succeeds, used only to give delayed work a full second before
        // asserting.
        waitFor(1000) { false }
        assertFalse(App.app.volcengineInit)
    }

    @Test
    fun loginSetsTheHeaderAndUserAndLogoutClearsThemAndStopsTracking() {
        init()
        // Records the event count so that events(mark) returns only the events raised by this
        // login and logout.
        val mark = AppLog.getEvents().size
        assertNull(login("D1001", "tok"))
        assertEquals("tok", LocalUtil.readToken())
        assertEquals("D1001", LocalUtil.readUsername())
        assertEquals("Bearer tok", RetrofitFormNetwork.getHeaders()["Authorization"])
        assertEquals("D1001", AppLog.getUserUniqueID())
        assertEquals("D1001", AppLog.getHeaderInfo()!!["staffNo"])
        assertEquals("2.0", AppLog.getProfile()!!.getString("h5Version"))
        assertTrue(events(mark).any { it.name == "location_trace" && it.params.getString("user_code") == "D1001" })

        // Set to true beforehand, so the test can see that logout clears it.
        LocationForegroundService.shouldRestart = true
        assertNull(login(null, null))
        assertFalse(RetrofitFormNetwork.getHeaders().containsKey("Authorization"))
        assertNull(AppLog.getUserUniqueID())
        assertNull(AppLog.getHeaderInfo())
        assertTrue(events(mark).any { it.name == "logout" && it.params.getString("staffNo") == "D1001" })
        assertFalse(LocationForegroundService.shouldRestart)
        // Logout also stops the location foreground service.
        assertEquals("LocationForegroundService", shadowOf(activity).nextStoppedService.component!!.shortClassName.substringAfterLast('.'))
    }

    @Test
    fun changeLanguageSavesTheIndexedTagAndRestartsMainActivity() {
        // langIndex 0 saves "en" and restarts MainActivity in a cleared task. A call with no index
        // falls back to "zh".
        assertNull(call("changeLanguage", mapOf("langIndex" to 0)))
        assertEquals("en", LocalUtil.getLocalName())
        val restart = nextStarted()!!
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, restart.flags)
        assertNull(call("changeLanguage"))
        assertEquals("zh", LocalUtil.getLocalName())
    }

    @Test
    fun locationSwitchPermissionPageBatteryDialogAndForeground() {
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // With location off, enabledLocation returns false and opens the location settings. With
        // location on, it still returns false but starts nothing.
        locations.setLocationEnabled(false)
        assertEquals(false, call("checkLocationEnabled"))
        assertEquals(false, call("enabledLocation"))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted()!!.action)
        locations.setLocationEnabled(true)
        assertEquals(true, call("checkLocationEnabled"))
        assertEquals(false, call("enabledLocation"))
        assertNull(nextStarted())

        send("openPermissionSetting")
        val settings = nextStarted()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // Before init and login, the battery request shows no dialog.
        send("requestBatteryOptimization")
        assertNull(ShadowDialog.getLatestDialog())
        init()
        login("D1", "tok")
        send("requestBatteryOptimization")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(R.id.tv_des).text.contains("电池优化"))
        // Tapping the dialog's button closes it and opens the ignore-battery-optimization request
        // for this package.
        dialog.findViewById<TextView>(R.id.btn).performClick()
        assertFalse(dialog.isShowing)
        val battery = nextStarted()!!
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:${app.packageName}", battery.dataString)

        // moveToForeground starts MainActivity with only REORDER_TO_FRONT set.
        send("moveToForeground")
        val front = nextStarted()!!
        assertEquals(MainActivity::class.java.name, front.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.flags)
    }

    @Test
    fun resolveDnsAnswersTheAddressOrNull() {
        assertEquals("127.0.0.1", call("resolveDNS", mapOf("hostName" to "localhost")))
        // An unresolvable host answers null. The longer timeout leaves room for a slow failed
        // lookup.
        assertNull(call("resolveDNS", mapOf("hostName" to "no-such-host.invalid"), millis = 30_000))
        // the lookup runs off the main thread; its reply comes back on the main thread
        val reply = send("resolveDNS", mapOf("hostName" to "localhost"))
        assertTrue(waitFor(5000) { reply.value !== NO_REPLY })
        assertTrue(reply.onMain)
    }

    @Test
    fun playVoiceSpeaksTheTextOnTheDevice() {
        val bytes = AtomicInteger()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> bytes.addAndGet(data.size) }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            init()
            // The expected total is 4 × 2400 samples × 2 bytes = 19200 bytes, where 2400 samples
            // is 150 ms at 16000 Hz.
            send("PlayVoiceChannel", mapOf("voiceStr" to "前方到站"))
            // four characters of 150 ms at 16 kHz, 16 bit
            assertTrue(waitFor(5000) { bytes.get() == 4 * 2400 * 2 })
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test
    fun openFileFetchesTheFileAndOffersItToAViewer() {
        File(backEnd.dir(), "console/files").mkdirs()
        // The backend serves a small PDF. Opening it hands a viewer a fileprovider URI with read
        // permission, and that URI's content is the downloaded file.
        File(backEnd.dir(), "console/files/report.pdf").writeText("%PDF-1.4")
        send("OpenFileChannel", mapOf("url" to backEnd.url() + "console/files/report.pdf", "name" to "report.pdf"))
        var view: Intent? = null
        // Captures the first started intent while polling for it.
        assertTrue(waitFor(5000) { nextStarted()?.also { view = it } != null })
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        assertEquals("application/pdf", view!!.type)
        assertEquals("${app.packageName}.fileprovider", view!!.data!!.authority)
        assertTrue(view!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("%PDF-1.4", app.contentResolver.openInputStream(view!!.data!!)!!.reader().readText())

        // A missing file on the server ends in the download-failure toast instead of an intent.
        send("OpenFileChannel", mapOf("url" to backEnd.url() + "console/files/missing.pdf", "name" to "missing.pdf"))
        assertTrue(waitFor(5000) { ShadowToast.getTextOfLatestToast() == "文件下载失败" })
    }

    @Test
    fun passThroughMethodsReachTheUpdateAndLogPackages() {
        File(backEnd.dir(), "console").mkdirs()
        // The served version V1.5.0 makes CheckUpdateOnly return true and makes CheckUpdate show
        // AppUpdateDialog.
        File(backEnd.dir(), "console/versions.json").writeText(
            """[{"applicationCode":"YOUR_APP_CODE","versionCode":"V1.5.0","updateStrategy":{"code":"1"},"downloadLink":"app.apk"}]""")
        init()
        assertEquals(true, call("CheckUpdateOnly"))
        send("CheckUpdate")
        assertTrue(waitFor(5000) { ShadowDialog.getLatestDialog() is AppUpdateDialog })
        ShadowDialog.getLatestDialog().dismiss()
        send("checkPrivacyChange")
        assertTrue(waitFor(5000) { "/consultativeManagement/batchQueryConsultativeInfo" in paths() })
        send("savePrivacyReadRecord", mapOf("username" to "D1", "page" to "login"))
        send("log", mapOf("tag" to "home", "data" to "hello"))
        send("track", mapOf("tag" to "home", "data" to "tapped"))
        send("uploadTrack")
        // Waits until the privacy read record has reached the backend and both the logged and the
        // tracked text appear in the uploaded files.
        assertTrue(waitFor(20_000) {
            val uploaded = File(backEnd.dir(), "logs").listFiles()?.joinToString { it.readText() }.orEmpty()
            "/consultativeManagement/saveConsultativeOperationRecord" in paths() && "hello" in uploaded && "tapped" in uploaded
        })
    }

    @Test
    fun openWebViewShowsTheSyncedOfflinePackage() {
        // Creates the sandbox client first. init then syncs app1.zip from the backend into the
        // local offline folder and records a current version.
        SandboxTestBase.newSandboxClient(app)
        File(backEnd.dir(), "offline/jt_DJH_driver").mkdirs()
        File(backEnd.dir(), "offline/jt_DJH_driver/app1.zip").writeBytes(SandboxTestBase.zip("index.html" to "<p>v1</p>"))
        init()
        val index = File(app.filesDir, "JtOfflineWebAssets/app1/cur/index.html")
        assertTrue(waitFor(10_000) { index.exists() && WebAppDb.getInstance().webAppDao.queryByKey("app1")?.currentVersion != null })
        val args = hashMapOf("url" to "https://h5.example/#/home?a=1", "appId" to "app1")
        assertEquals(true, call("openWebView", args, channel = "jtwebviewplugin"))
        val page = nextStarted()!!
        assertEquals(JtWebActivity::class.java.name, page.component!!.className)
        // The route fragment and query of the requested URL are appended to the local index file's
        // URL.
        assertEquals("file://${index.absolutePath}#/home?a=1", page.getStringExtra(JtWebActivity.URL_KEY))
    }

    @Test
    fun resumeAfterAKillLogsTheLaunchTypeFromTheSavedTimes() {
        // Saves the swipe flag and the pause and alive times as offsets before now, where 0 means
        // unset. It then builds a fresh MainActivity and returns "type desc" from the first
        // AppLaunchLog raised, or null if there is none.
        fun launchType(paused: Long, alive: Long, swiped: Boolean = false): String? {
            LocalUtil.lastAppStatus = swiped
            val now = System.currentTimeMillis()
            LocalUtil.pauseTime = if (paused == 0L) 0 else now - paused
            LocalUtil.appLiveTime = if (alive == 0L) 0 else now - alive
            val mark = AppLog.getEvents().size
            Robolectric.buildActivity(MainActivity::class.java).setup()
            return events(mark).firstOrNull { it.name == "AppLaunchLog" }?.params?.let { "${it.getString("type")} ${it.getString("desc")}" }
        }
        // Worked cases: swiped gives type 1. Paused 400 s ago with alive 100 s ago gives type 4,
        // while alive 200 s ago gives type 2. Paused 65 s ago with alive 60 s ago gives type 1
        // with the second description. 30 s and 20 s, or no saved times, log nothing.
        assertEquals("1 被划掉1", launchType(0, 0, swiped = true))
        assertEquals("4 十分钟", launchType(400_000, 100_000))
        assertEquals("2 十分钟", launchType(400_000, 200_000))
        assertEquals("1 被划掉2", launchType(65_000, 60_000))
        assertNull(launchType(30_000, 20_000))
        assertNull(launchType(0, 0))
    }

    @Test
    fun resumeAndPauseWithATaskRefreshTrackAndLog() {
        init()
        // The test grants location permission and marks that a task is present. Pausing then
        // uploads logs, and resuming logs type 3, fetches the config again and queries the
        // consultative record.
        grant(*ALL_LOCATION)
        call("taskChannel", mapOf("hasTask" to true))
        send("track", mapOf("tag" to "home", "data" to "tapped"))
        val mark = AppLog.getEvents().size
        controller.pause()
        assertTrue(waitFor(20_000) { "/log/upload" in paths() })
        controller.resume()
        val event = events(mark).first { it.name == "AppLaunchLog" }.params
        assertEquals("3 还活着", "${event.getString("type")} ${event.getString("msg")}")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(waitFor(5000) { paths().count { it == "/interveneManagement/queryInterveneConfigList" } == 2 })
        assertTrue(waitFor(5000) { "/consultativeManagement/queryConsultativeByCode" in paths() })
        // A location client exists while the activity is resumed and is cleared on pause.
        assertTrue(SystemMapUtil.mLocationClient != null)
        controller.pause()
        assertNull(SystemMapUtil.mLocationClient)
    }

    @Test
    fun lockScreenAndTheDialogsDoWhatTheySay() {
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java).setup()
        // The lock screen shows over the keyguard and turns the screen on. It finishes within 12 s
        // once running is cleared, and destroying it resets running.
        assertTrue(shadowOf(lock.get()).showWhenLocked && shadowOf(lock.get()).turnScreenOn && LockScreenActivity.running)
        LockScreenActivity.running = false
        assertTrue(waitFor(12_000) { lock.get().isFinishing })
        LockScreenActivity.running = true
        lock.destroy()
        assertFalse(LockScreenActivity.running)

        val answers = mutableListOf<Boolean>()
        val message = MessageDialog(activity)
        // Confirm records true but leaves the dialog showing. Cancel records false and closes it.
        message.showTip("确认退出?") { _, ok -> answers += ok }
        assertEquals("确认退出?", message.findViewById<TextView>(R.id.tv_ui_title).text)
        message.findViewById<TextView>(R.id.tv_ui_confirm).performClick()
        assertTrue(message.isShowing)
        message.findViewById<TextView>(R.id.tv_ui_cancel).performClick()
        assertFalse(message.isShowing)
        assertEquals(listOf(true, false), answers)
        // With showCancel false, the cancel view is hidden and confirm closes the dialog.
        val noCancel = MessageDialog(activity, showCancel = false).apply { showTip("OK?") }
        assertFalse(noCancel.findViewById<TextView>(R.id.tv_ui_cancel).isShown)
        noCancel.findViewById<TextView>(R.id.tv_ui_confirm).performClick()
        assertFalse(noCancel.isShowing)

        val shown = ShadowDialog.getShownDialogs().size
        // A second show while one is open reuses that dialog and only updates its text, so the
        // shown count rises by 1.
        LoadingDialog.show(activity, "上传中")
        LoadingDialog.show(activity, "保存中")
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
        assertEquals("保存中", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.tvContent).text)
        LoadingDialog.dismiss()
        assertFalse(LoadingDialog.isShow || ShadowDialog.getLatestDialog().isShowing)
    }
}
