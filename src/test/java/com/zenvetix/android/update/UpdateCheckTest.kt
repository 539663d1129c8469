/*
 * Runs JtUpdateManager.checkUpdate and TerminalConsoleManager.checkUpdateOnly against versions
 * written to the console folder. It checks which AppUpdateDialog appears, what it shows and what
 * its buttons start. check returns the latest dialog, so a check that shows nothing gives back the
 * previous dialog or null, and tests compare by identity. Prompt limits live in "update_sp": the
 * tests remove "<version>_day" to let a weak prompt appear again, and setting "<version>" to true
 * marks the version as skipped. Strategy code 0 hides cancel and skip, 2 offers skip, 3 shows
 * nothing on an automatic check and 4 downloads silently on wifi.
 */
package com.zenvetix.android.update

import android.content.Intent
import android.view.View
import android.widget.TextView
import backend.BackEnd
import com.zenvetix.android.download.DownloadManager
import com.zenvetix.android.download.db.DbHolder
import com.zenvetix.android.update.bean.ReqVersionBean
import com.zenvetix.android.update.enum_.PlanBEnum
import com.zenvetix.android.update.manager.JtUpdateManager
import com.zenvetix.android.update.manager.view.AppUpdateDialog
import com.zenvetix.android.update.manager.view.AppUpdateOpenBrowserDialog
import com.zenvetix.android.update.utils.DownLoadFileUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The version check as VersionController makes it: JtUpdateManager / TerminalConsoleManager against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UpdateCheckTest : ConsoleTestBase() {

    /**
     * V1.4.1 is the installed version, so V1.5.0 fixtures are newer; grayCoded holds the device id
     * and the user.
     */
    private fun check(byUser: Boolean, version: String = "V1.4.1"): AppUpdateDialog? {
        var done = false
        JtUpdateManager.checkUpdate(activity, ReqVersionBean(versionCode = version, grayCoded = "dev-1,u1"), byUser) { done = true }
        assertTrue("check finished", idleUntil { done })
        idleUntil(300) { false }
        // The cast gives null when there is no dialog or the latest one is another type.
        return ShadowDialog.getLatestDialog() as? AppUpdateDialog
    }

    private fun AppUpdateDialog.view(id: Int) = findViewById<View>(id)!!
    private fun AppUpdateDialog.text(id: Int) = (findViewById<TextView>(id)!!).text.toString()
    private fun nextIntent(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun userCheckDownloadsAndInstallsThroughFileProvider() {
        versions(Triple("V1.5.0", "1", "app.apk"), Triple("V1.3.0", "1", "old.apk"))
        val apk = serveApk("app.apk")
        val dialog = check(byUser = true)!!
        // The request carries the installed version, the device number and the appKey header from
        // the init options.
        val sent = requests("versionManagement/versionCheck").single()
        assertTrue(sent.text().contains("\"versionCode\":\"V1.4.1\"") && sent.text().contains("\"deviceNumber\":\"dev-1\""))
        assertEquals("key", sent.header("appKey"))
        assertEquals("V1.5.0", dialog.text(R.id.tv_version))
        assertEquals(View.VISIBLE, dialog.view(R.id.btn_cancel).visibility)

        // Update downloads the served APK and then starts an install view intent whose data is a
        // FileProvider uri under the app's own authority.
        dialog.view(R.id.btn_update).performClick()
        var intent: Intent? = null
        assertTrue(idleUntil { intent = nextIntent(); intent != null })
        val install = intent!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${context.packageName}.fileprovider", install.data!!.authority)
        // Progress reads 100 after the download, and the file lands at the silent-download path
        // for "jt" and the version.
        assertEquals("100", dialog.text(R.id.tv_progress))
        assertEquals(apk.length(), DownLoadFileUtil.getSilentFile(context, "jt", "V1.5.0").length())
    }

    @Test
    fun automaticCheckFollowsTheStrategy() {
        versions(Triple("V1.5.0", "0", "app.apk"))
        val forced = check(byUser = false)!!
        // Strategy 0 on an automatic check hides both cancel and skip.
        assertEquals(View.GONE, forced.view(R.id.btn_cancel).visibility)
        assertEquals(View.GONE, forced.view(R.id.ll_skip).visibility)
        forced.dismiss()
        idleUntil(200) { false }
        // Dismissing the dialog clears the showing flag.
        assertFalse(JtUpdateManager.updateDialogIsShowing)

        // With strategy 3, an automatic check shows nothing, but a user check still prompts.
        versions(Triple("V1.5.0", "3", "app.apk"))
        assertTrue(check(byUser = false) === forced)            // no new dialog
        assertNotNull(check(byUser = true).takeIf { it !== forced }) // a user check shows it anyway
    }

    @Test
    fun weakPromptSkipsTheVersionAndAsksOncePerHour() {
        versions(Triple("V1.5.0", "2", "app.apk"))
        val weak = check(byUser = false)!!
        assertEquals(View.VISIBLE, weak.view(R.id.ll_skip).visibility)
        assertEquals(View.VISIBLE, weak.view(R.id.btn_cancel).visibility)
        weak.view(R.id.btn_cancel).performClick()                // closed without ticking skip
        idleUntil(200) { false }
        assertTrue("same hour: not asked again", check(byUser = false) === weak)

        // Removing the "V1.5.0_day" entry lifts the once-per-hour limit, so the next automatic
        // check prompts again.
        context.getSharedPreferences("update_sp", 0).edit().remove("V1.5.0_day").commit()
        val again = check(byUser = false)!!
        assertTrue(again !== weak)
        // Tapping ll_skip ticks the box, shown by iv_skip becoming visible. Cancelling then stores
        // the skip, which holds even after the hour entry is cleared.
        again.view(R.id.ll_skip).performClick()
        assertEquals(View.VISIBLE, again.view(R.id.iv_skip).visibility)
        again.view(R.id.btn_cancel).performClick()
        idleUntil(200) { false }
        context.getSharedPreferences("update_sp", 0).edit().remove("V1.5.0_day").commit()
        assertTrue("skipped version: not asked", check(byUser = false) === again)

        // A weak reply with no versionCode still gets the once-per-hour limit, as the last check
        // shows.
        backEnd.route("/versionManagement/versionCheck") { BackEnd.Reply(200, "application/json",
            """{"code":200,"success":true,"data":{"applicationCode":"APP","updateStrategy":{"code":"2"},"downloadLink":"app.apk"}}""".toByteArray()) }
        val noCode = check(byUser = false)!!                       // a weak prompt without a version code
        assertTrue(noCode !== again)
        noCode.view(R.id.btn_cancel).performClick()
        idleUntil(200) { false }
        assertTrue("same hour: not asked again", check(byUser = false) === noCode)
    }

    @Test
    fun newestAndFailureToastsOnlyForTheUser() {
        versions(Triple("V1.4.1", "1", "app.apk"))
        // The same version as the one installed gives no dialog, and a user check gets the
        // newest-version toast.
        assertNull(check(byUser = true))
        assertEquals(context.getString(R.string.update_dialog_newest_toast), ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        // With the server down, an automatic check fails without a toast, and only a user check
        // shows one.
        backEnd.stop()
        check(byUser = false)
        assertEquals(0, ShadowToast.shownToastCount())
        check(byUser = true)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
    }

    @Test
    fun silentDownloadOnWifiThenTheDialogOffersInstall() {
        versions(Triple("V1.5.0", "4", "app.apk"))
        val apk = serveApk("app.apk")
        // On cellular, strategy 4 shows nothing and fetches nothing.
        network(wifi = false)
        assertNull(check(byUser = false))
        idleUntil(300) { false }
        assertTrue(requests("files/app.apk").isEmpty())

        network(wifi = true)
        assertNull(check(byUser = false))
        val file = DownLoadFileUtil.getSilentFile(context, "jt", "V1.5.0")
        // The same digest DownloadManager uses for the silent file, used here to read its progress
        // record.
        val id = DownloadManager.digest(backEnd.url() + "console/files/app.apk" + file.absolutePath)
        // The download counts as done when the saved position equals the size.
        assertTrue(idleUntil { DbHolder(context).getFileInfo(id)?.let { it.downloadLocation == it.size } == true })
        assertEquals(apk.length(), file.length())

        val dialog = check(byUser = true)!!
        // With the file already downloaded, a user check shows the silent hint and an install-now
        // button. Install then starts without a second request for the APK.
        assertEquals(View.VISIBLE, dialog.view(R.id.tv_silent_hint).visibility)
        assertEquals(context.getString(com.zenvetix.android.update.manager.R.string.update_dialog_install_rightnow), dialog.text(R.id.btn_update))
        dialog.view(R.id.btn_update).performClick()
        assertEquals(Intent.ACTION_VIEW, nextIntent()!!.action)
        assertEquals(1, requests("files/app.apk").size)
    }

    @Test
    fun marketLinkAndBrowserPlanB() {
        versions(Triple("V1.5.0", "1", "market://details?id=x"))
        check(byUser = true)!!.view(R.id.btn_update).performClick()
        // A market link is handed to an app-store package instead of being downloaded.
        assertEquals("com.android.vending", nextIntent()!!.`package`)

        ShadowDialog.getLatestDialog().dismiss()
        idleUntil(200) { false }
        // With DIALOG_HINT, a failed download (a 404 for missing.apk) opens
        // AppUpdateOpenBrowserDialog, and the first dialog shows its update buttons again.
        TerminalConsoleManager.instance.options.downFailOpenBrowser = PlanBEnum.DIALOG_HINT
        versions(Triple("V1.6.0", "1", "missing.apk"))
        val dialog = check(byUser = true)!!
        dialog.view(R.id.btn_update).performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog() is AppUpdateOpenBrowserDialog })
        assertEquals(View.VISIBLE, dialog.view(R.id.ll_update_btn).visibility)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_open).performClick()
        // Open starts a view intent for the full download URL.
        assertEquals(backEnd.url() + "console/files/missing.apk", nextIntent()!!.dataString)
    }

    @Test
    fun checkOnlyRepliesWhetherThereIsAnUpdate() {
        // Waits up to 10 s and returns null if no answer came.
        fun checkOnly(): Boolean? {
            var reply: Boolean? = null
            TerminalConsoleManager.getInstance().checkUpdateOnly(activity, ReqVersionBean(versionCode = "V1.4.1", grayCoded = "dev-1")) { reply = it }
            idleUntil { reply != null }
            return reply
        }
        // Strategy 3 answers false and 2 answers true. A version stored as skipped, an empty
        // version list and a stopped server all answer false.
        versions(Triple("V1.5.0", "3", "app.apk"))
        assertEquals(false, checkOnly())
        versions(Triple("V1.5.0", "2", "app.apk"))
        assertEquals(true, checkOnly())
        context.getSharedPreferences("update_sp", 0).edit().putBoolean("V1.5.0", true).commit()
        assertEquals(false, checkOnly())
        versions()
        assertEquals(false, checkOnly())
        backEnd.stop()
        assertEquals(false, checkOnly())
    }
}
