/*
 * Tests the app's logging layer under Robolectric, where LogPlan writes tagged lines into one
 * .xlog file per day under filesDir and uploads go to a local BackEnd. The tests read the files
 * that BackEnd stores in its "logs" folder to see what was sent. Each test resets JTLog's extra
 * first and stops any backend it started afterwards, so state does not carry between tests.
 * Expected file names come from day(), so they follow the default time zone, which one test shifts
 * and then restores.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import backend.BackEnd
import com.zenvetix.android.log.JTLog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LogPlanTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Both folders are getters, so each access builds a fresh File against app.filesDir.
     */
    private val logDir get() = File(app.filesDir, "jtAppLog")
    private val trackDir get() = File(app.filesDir, "jtAppTrack")
    private var backEnd: BackEnd? = null

    @Before
    fun setUp() {
        // Resets JTLog's extra to null before every test, so a value set by an earlier test cannot
        // show up in this test's lines.
        JTLog.setExtra(null)
    }

    @After
    fun tearDown() {
        backEnd?.stop()
    }

    /**
     * Shifts today by offset days and formats it in the default zone. For example, offset -1 gives
     * the previous day's yyyyMMdd, which the tests put into jt_log_<date>.xlog.
     */
    private fun day(offset: Int): String =
        SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().apply { add(Calendar.DATE, offset) }.time)

    /**
     * Polls check for up to 10 s and drains the main looper each round, so posted callbacks such
     * as toasts get to run. On timeout it throws an AssertionError that names what it was waiting
     * for.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /**
     * Returns the sorted .xlog names the backend has stored. A missing folder gives an empty list,
     * so this can be polled before any upload arrives.
     */
    private fun uploaded(): List<String> =
        File(backEnd!!.dir(), "logs").list()?.filter { it.endsWith(".xlog") }?.sorted() ?: emptyList()

    @Test
    fun logAndTrackLinesLandInTodaysFilesWithTheUserCodeOnEachLine() {
        LogPlan.init(app)
        LogPlan.log("home", "first line")
        LogPlan.setUserCode("D1001")
        LogPlan.log("home", "second line")
        LogPlan.log("order", "third line")
        LogPlan.track("login", "tapped")

        // Keeps only lines that contain "JTLog ", so any other lines in the file do not change the
        // count.
        val log = File(logDir, "jt_log_${day(0)}.xlog").readLines().filter { "JTLog " in it }
        assertEquals(3, log.size)
        // This line was logged before setUserCode, so it has no user-code bracket and no space
        // before the text. The later lines carry both.
        assertTrue(log[0], log[0].startsWith("[E]") && log[0].endsWith("[JTLog home]first line"))
        assertTrue(log[1], log[1].endsWith("[JTLog home][demo driver userCode: D1001] second line"))
        assertTrue(log[2], log[2].endsWith("[JTLog order][demo driver userCode: D1001] third line"))
        val track = File(trackDir, "jt_track_${day(0)}.xlog").readText()
        assertTrue(track, track.contains("[JTrack login][demo driver userCode: D1001] tapped"))
    }

    @Test
    fun uploadTrackSendsEveryLogAndTrackFileToTheLogServer() {
        backEnd = BackEnd.start(tmp.newFolder("backend"))
        LogPlan.init(app)
        // Writes yesterday's file directly, to show that doUploadAll also sends files this session
        // did not write.
        File(logDir, "jt_log_${day(-1)}.xlog").writeText("yesterday\n")
        LogPlan.log("pay", "paid")
        LogPlan.track("pay", "event")

        LogPlan.doUploadAll(app)

        val names = listOf("jt_log_${day(-1)}.xlog", "jt_log_${day(0)}.xlog", "jt_track_${day(0)}.xlog")
        // The uploads finish off the test thread, so the test waits until all three files arrive.
        waitFor("both uploads") { uploaded().size == 3 }
        assertEquals(names.sorted(), uploaded())
        // names[1] is today's log. Its .fields companion holds the form fields sent with it, and
        // the test checks the key, version and device id there.
        val fields = File(backEnd!!.dir(), "logs/${names[1]}.fields").readText()
        assertTrue(fields, fields.contains("app_key=${app.packageName}\n") && fields.contains("app_version=1.4.1\n")
                && fields.contains("device_id=${com.melnetec.dajiahao.jt_dajiahao_flutter.utils.U.generateUniqueDeviceId(app)}\n"))
        waitFor("the tip") { ShadowToast.getTextOfLatestToast() == "日志上传成功" }
    }

    @Test
    fun uploadPicksFilesByDateOrAllButTodaysAndSaysSoWhenThereAreNone() {
        backEnd = BackEnd.start(tmp.newFolder("backend"))
        // Before init no log folder exists, so upload only shows the no-files tip.
        JTLog.upload(app, isShowTips = true)
        assertEquals("无日志文件", ShadowToast.getTextOfLatestToast())
        LogPlan.init(app)
        LogPlan.log("a", "today")
        // The only file is today's, and an upload without a date leaves today out, so there is
        // nothing to send.
        JTLog.upload(app, isShowTips = true)
        assertEquals("没有可上传的文件", ShadowToast.getTextOfLatestToast())
        File(logDir, "jt_log_${day(-2)}.xlog").writeText("x\n")
        File(logDir, "jt_log_${day(-3)}.xlog").writeText("y\n")
        // notes.txt does not match the jt_log pattern and is expected never to be uploaded.
        File(logDir, "notes.txt").writeText("z\n")
        // A date with no matching file produces the date-specific tip, which quotes that date.
        JTLog.upload(app, "19990101", isShowTips = true)
        assertEquals("此日期【19990101】没有日志文件", ShadowToast.getTextOfLatestToast())

        // A dated upload sends only that day's file, here the one from three days ago.
        JTLog.upload(app, day(-3))
        waitFor("the dated upload") { uploaded().size == 1 }
        assertEquals(listOf("jt_log_${day(-3)}.xlog"), uploaded())
        JTLog.upload(app)
        waitFor("the upload without today") { uploaded().size == 2 }
        // The extra pause lets any stray upload arrive, so the exact-list check is meaningful.
        Thread.sleep(300)
        assertEquals(listOf("jt_log_${day(-3)}.xlog", "jt_log_${day(-2)}.xlog"), uploaded())
        assertEquals(2, backEnd!!.received().size)

        // the day turns while the app runs (the zone moves 26 hours): the new day's file is left out
        val zone = TimeZone.getDefault()
        try {
            // Going from GMT-12 to GMT+14 moves the clock 26 hours. In each zone the test
            // recreates yesterday's and today's files by that zone's date, and only yesterday's
            // may be sent.
            for (z in listOf("GMT-12:00", "GMT+14:00")) {
                TimeZone.setDefault(TimeZone.getTimeZone(z))
                // Clears the log folder and the backend's received logs each round, so only this
                // round's result is compared.
                logDir.listFiles()!!.forEach { it.delete() }
                File(backEnd!!.dir(), "logs").deleteRecursively()
                listOf(-1, 0).forEach { File(logDir, "jt_log_${day(it)}.xlog").writeText("$it\n") }
                JTLog.upload(app)
                waitFor("the upload in $z") { uploaded().isNotEmpty() }
                Thread.sleep(300)
                assertEquals(z, listOf("jt_log_${day(-1)}.xlog"), uploaded())
            }
        } finally {
            // Restores the zone so that later tests see the original dates.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun initDeletesLogFilesOlderThanCacheDays() {
        logDir.mkdirs()
        // The files for -16 and -15 days are expected to go. The -14 and today files stay, as do a
        // jt_log name with no date and a file that is not a log.
        val names = listOf(-16, -15, -14, 0).map { "jt_log_${day(it)}.xlog" } + listOf("jt_log_old.xlog", "keep.txt")
        names.forEach { File(logDir, it).writeText("-\n") }

        LogPlan.init(app)

        // The test waits for the -15 file (names[1]) to disappear, then pauses briefly so the rest
        // of the cleanup can finish before the listing is compared.
        waitFor("the cleanup") { !File(logDir, names[1]).exists() }
        Thread.sleep(200)
        assertEquals(names.drop(2).sorted(), logDir.list()!!.sorted())
    }

    @Test
    fun initInAnotherProcessKeepsTheDefaultLogger() {
        // Initialises JTLog with a public field that names other.app. After this, LogPlan.log
        // creates no log folder at all.
        JTLog.init(app, com.zenvetix.android.log.LogConfig(isDebug = true),
            com.zenvetix.android.log.LogPublicField("other.app", "d", "1"))
        LogPlan.log("x", "dropped")
        assertFalse(logDir.exists())
    }
}
