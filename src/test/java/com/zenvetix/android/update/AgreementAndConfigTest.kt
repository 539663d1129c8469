/*
 * Runs TerminalConsoleManager's agreement, intervene-config and other console calls against a
 * BackEnd server that answers from JSON files written into the console folder just before each
 * call. Each test writes its fixture files and then starts a call through a callback or a tap in
 * the UI. It then polls with idleUntil until the main looper has delivered the result, and checks
 * what came back, what the server stored in records.json or feedback.json, and what it received.
 * Agreement state carries over between calls through SpUtils' cached latest agreements and the
 * "consultative_time" entry in "update_sp". The tests remove that entry between queries so the
 * next query counts as due again.
 */
package com.zenvetix.android.update

import android.text.Spannable
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.bytedance.applog.tracker.Tracker
import com.zenvetix.android.update.bean.ConsultativeBean
import com.zenvetix.android.update.bean.ConsultativeRecordReq
import com.zenvetix.android.update.bean.InterveneConfigBean
import com.zenvetix.android.update.bean.TerminalOptionsBean
import com.zenvetix.android.update.utils.SpUtils
import com.zenvetix.android.update.view.CommonWebviewActivity
import com.zenvetix.android.update.view.ConsultativeUpdateDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Agreements, the single-agreement query and the intervene switches, called as VersionController calls them; the console's other calls. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AgreementAndConfigTest : ConsoleTestBase() {
    /**
     * Agreement codes passed to every agreement call in this class.
     */
    private val codes = listOf("PRIV", "USER")

    /**
     * PRIV's id and version follow privacyId, and USER stays at id 1. The third row reuses the
     * PRIV code under product OTHER with id 99, and the assertions expect it never to appear,
     * since the client is set up with product PROD.
     */
    private fun agreements(privacyId: Int) = File(console, "consultatives.json").writeText(
        """[{"productCode":"PROD","consultativeCode":"PRIV","consultativeName":"Privacy","presentationUrl":"privacy.html","version":"v$privacyId","id":$privacyId,"updateTime":"2024-05-01"},
            {"productCode":"PROD","consultativeCode":"USER","consultativeName":"Terms","presentationUrl":"terms.html","version":"v1","id":1},
            {"productCode":"OTHER","consultativeCode":"PRIV","consultativeName":"x","id":99}]"""
    )

    /**
     * Saved operation records, one JSON object per line; the list is empty until the server has
     * written the file.
     */
    private fun records() = File(console, "records.json").takeIf { it.exists() }?.readLines() ?: emptyList()
    /**
     * Maps each cached agreement code to its id, or gives null while nothing is cached; a changed
     * id is what the prompt test looks for.
     */
    private fun cachedIds() = SpUtils.getLatestConsultative()?.associate { it.consultativeCode to it.id }
    /**
     * Removes the stored query time so the next queryLatestConsultative is treated as due again.
     */
    private fun newHour() = context.getSharedPreferences("update_sp", 0).edit().remove("consultative_time").commit()

    /**
     * A login read saves one record per code, each carrying the operation type, the device id from
     * the init options and the product code, and it also fills the cache with the latest ids; the
     * wait covers both results.
     */
    @Test
    fun readRecordIsSavedAndTheLatestAgreementsCached() {
        agreements(privacyId = 1)
        TerminalConsoleManager.getInstance().recordLoginOrRegisterReadConsultative(activity, userName = "u1", operationType = "login", codes)
        assertTrue(idleUntil { records().size == 2 && cachedIds() != null })
        assertTrue(records().all { it.contains("\"operationType\":\"login\"") && it.contains("\"deviceId\":\"dev-1\"") && it.contains("\"productCode\":\"PROD\"") })
        // Both ids are 1, so the OTHER row with id 99 was not taken for PRIV.
        assertEquals(mapOf("PRIV" to 1L, "USER" to 1L), cachedIds())
    }

    /**
     * An unchanged agreement gives no prompt. A raised id shows ConsultativeUpdateDialog, whose
     * link opens the in-app web page and whose submit saves an update record and caches the new
     * id.
     */
    @Test
    fun changedAgreementIsShownAndAgreeingRecordsIt() {
        agreements(privacyId = 1)
        TerminalConsoleManager.getInstance().queryLatestConsultative(activity, userName = "u1", codes)
        assertTrue("empty cache: only cached", idleUntil { cachedIds() != null })
        newHour()
        TerminalConsoleManager.getInstance().queryLatestConsultative(activity, userName = "u1", codes)
        assertTrue(idleUntil { requests("queryConsultativeLatest").size == 1 })
        // Runs the looper for 300 ms with a condition that never holds, giving a late dialog time
        // to appear before the negative check.
        idleUntil(300) { false }
        assertFalse("same ids: no prompt", ShadowDialog.getLatestDialog() is ConsultativeUpdateDialog)

        // PRIV now has id 2, which differs from the cached 1; that change is what the prompt
        // reacts to.
        agreements(privacyId = 2)
        newHour()
        TerminalConsoleManager.getInstance().queryLatestConsultative(activity, userName = "u1", codes)
        assertTrue(idleUntil { ShadowDialog.getLatestDialog() is ConsultativeUpdateDialog })
        val dialog = ShadowDialog.getLatestDialog()
        // The title is the changed agreement names in brackets followed by the hint string; with
        // only PRIV changed, that is "[Privacy]" plus the hint.
        assertEquals("[Privacy]" + context.getString(R.string.update_consultative_dialog_title_hint), dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        val content = dialog.findViewById<TextView>(R.id.tv_content)
        (content.text as Spannable).getSpans(0, content.text.length, ClickableSpan::class.java).single().onClick(content) // the tap finds only the in-app link
        // The click starts CommonWebviewActivity through an intent; building the activity from
        // nextStartedActivity runs it with that exact intent, so its loaded URL and title can be
        // read.
        val page = Robolectric.buildActivity(CommonWebviewActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        // The relative presentationUrl privacy.html is resolved against the server's
        // console/files/ path.
        assertEquals(backEnd.url() + "console/files/privacy.html", shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        assertEquals("Privacy", page.findViewById<TextView>(R.id.tv_title).text.toString())
        page.findViewById<View>(R.id.ll_back).performClick()
        assertTrue(page.isFinishing)
        // The back tap is also expected to be counted by the click tracker under the view id name.
        assertTrue(Tracker.getClicks().contains("ll_back"))

        dialog.findViewById<TextView>(R.id.tv_submit).performClick()
        // Agreeing saves exactly one record and moves the cached PRIV id from 1 to 2.
        assertTrue(idleUntil { records().size == 1 && cachedIds()?.get("PRIV") == 2L })
        // The saved record uses the operation type of the update prompt, not "login".
        assertTrue(records().single().contains("\"operationType\":\"更新\""))
        assertFalse(dialog.isShowing)
    }

    /**
     * A single-agreement lookup by code returns the PROD row. The intervene list is filtered by
     * application code, with status "1" read as enabled. An empty application code is refused
     * through onFailed.
     */
    @Test
    fun singleAgreementAndInterveneSwitches() {
        agreements(privacyId = 3)
        var bean: ConsultativeBean? = null
        TerminalConsoleManager.getInstance().queryConsultativeByCode(activity, consultativeCode = "PRIV", object : AbsTerminalHttpCallback<ConsultativeBean?>() {
            override fun onSuccess(data: ConsultativeBean?) { bean = data }
        })
        assertTrue(idleUntil { bean != null })
        // Id 3 comes from privacyId, not from the OTHER product's 99.
        assertEquals(3L, bean!!.id)

        // Two rows for the queried application code and one for another code; only the first two
        // may come back.
        File(console, "intervene.json").writeText(
            """[{"applicationCode":"YOUR_APP_CODE","interveneVersion":1,"interveneCode":"GY93900461","status":"0"},
                {"applicationCode":"YOUR_APP_CODE","interveneVersion":2,"interveneCode":"GY06733857","status":"1"},
                {"applicationCode":"OTHER","interveneVersion":1,"interveneCode":"GY05132082","status":"1"}]"""
        )
        var config: InterveneConfigBean? = null
        // Set in onComplete, so the wait covers the whole callback sequence rather than only
        // onSuccess.
        var finished = false
        TerminalConsoleManager.getInstance().queryInterveneConfigList(activity, "YOUR_APP_CODE", listener = object : AbsTerminalHttpCallback<InterveneConfigBean?>() {
            override fun onSuccess(data: InterveneConfigBean?) { config = data }
            override fun onComplete() { finished = true }
        })
        assertTrue(idleUntil { finished })
        // Status "0" gives enable() false and "1" gives true; the OTHER row is absent from the
        // list.
        assertEquals(mapOf("GY93900461" to false, "GY06733857" to true), config!!.list!!.associate { it.interveneCode to it.enable() })
        // The test pins the interveneVersion sent for this call at -1.
        assertTrue(requests("queryInterveneConfigList").single().text().contains("\"interveneVersion\":-1"))

        var failed: Int? = null
        // With an empty application code, onSuccess would clear config, while onFailed keeps the
        // error code for the assertion.
        TerminalConsoleManager.getInstance().queryInterveneConfigList(activity, "", listener = object : AbsTerminalHttpCallback<InterveneConfigBean?>() {
            override fun onSuccess(data: InterveneConfigBean?) { config = null }
            override fun onFailed(errorCode: Int?, errorMsg: String?) { failed = errorCode }
        })
        assertTrue(idleUntil { failed != null })
        assertEquals(400, failed)
    }

    /** Calls the console and waits for the reply: the data as text, or the failure code. */
    private fun ask(call: (AbsTerminalHttpCallback<Any?>) -> Unit): String {
        // got stays null until one callback fires; the data is turned into text with its toString,
        // so callers match on fragments of data-class output.
        var got: String? = null
        call(object : AbsTerminalHttpCallback<Any?>() {
            override fun onSuccess(data: Any?) { got = "$data" }
            override fun onFailed(errorCode: Int?, errorMsg: String?) { got = "failed $errorCode" }
        })
        // Fails the test if neither callback fires within the default 10 s.
        assertTrue(idleUntil { got != null })
        return got!!
    }

    /**
     * Each remaining console call is answered from its fixture file and checked by a fragment of
     * its reply text; save calls are checked by what the server wrote.
     */
    @Test
    fun theOtherConsoleCallsAnswerFromTheServerAndKeepWhatTheySend() {
        val m = TerminalConsoleManager.getInstance()
        versions(Triple("V1.5.0", "1", "app.apk"), Triple("V1.3.0", "2", "old.apk"))
        agreements(privacyId = 1)
        File(console, "ads.json").writeText("""[{"advertisingCode":"AD1","advertisingName":"Spring"}]""")
        File(console, "announcements.json").writeText("""[{"applicationCode":"APP","title":"Notice"},{"applicationCode":"X","title":"Other"}]""")
        File(console, "startpages.json").writeText("""[{"applicationCode":"APP","imageUrl":"a.png"}]""")
        File(console, "documents.json").writeText("""[{"productCode":"PROD","documentCode":"D1","documentName":"Guide","content":"text"}]""")
        // The calls run one after another, each waiting inside ask, so replies[i] lines up with
        // the i-th expected fragment below.
        val replies = listOf<(AbsTerminalHttpCallback<Any?>) -> Unit>(
            { m.getDownloadUrl(activity, it) }, { m.versionHistory(activity, 2, 1, listener = it) }, { m.getAppAdList(activity, "AD1", it) },
            { m.getAnnouncementInfoByCode(activity, it) }, { m.getStartPageInfo(activity, it) }, { m.queryConsultativeByProductCode(activity, it) },
            { m.queryDocumentList(activity, it) }, { m.queryDocumentDetail(activity, "D1", it) }
        ).map { ask(it) }
        // Fragments in call order: the download link is resolved to console/files/app.apk, and the
        // history's first record is V1.3.0. The advert, the start page image and the agreement
        // list come from their fixtures, and the document list and detail come from
        // documents.json.
        listOf("downloadLink=${backEnd.url()}console/files/app.apk", "records=[HistoryVersionBean(versionCode=V1.3.0", "advertisingName=Spring",
            "[AnnouncementBean(announcementCode=null, title=Notice", "imageUrl=a.png", "consultativeCode=USER", "documentName=Guide, updateTime", "content=text"
        ).forEachIndexed { i, part -> assertTrue(replies[i], part in replies[i]) }
        // Announcements are filtered by application code, so the row for X, titled Other, must not
        // appear.
        assertTrue(replies[3], "Other" !in replies[3])

        val read = ConsultativeRecordReq("u1", "2024-05-01 10:00:00", "PRIV", "read")
        // Saving answers "true", and the stored record gains the device id from the options,
        // although the request object passed in has none.
        assertEquals("true", ask { m.saveConsultativeOperationRecord(activity, listOf(read), it) })
        assertTrue(records().single().contains("\"deviceId\":\"dev-1\""))
        // feedback sent under other options, then under the main ones again; an empty title is refused
        val feedback = { title: String -> ask { m.saveProblemFeedback(activity, "bug", "D1", "2024-05-01", title, "detail", it) } }
        // Adds a second option set with appCode APP2 and switches to it, so the first feedback
        // goes out under APP2.
        m.addOptions("second", TerminalOptionsBean(appCode = "APP2"))
        m.changeOptions("second")
        assertEquals("true", feedback("Crash"))
        // Back to the main options (APP). Removing "second" and then asking for it again leaves
        // APP in use, as the stored application codes show.
        m.changeMainOptions()
        m.removeOptions("second")
        m.changeOptions("second")
        assertEquals("true", feedback("Slow"))
        // An empty title fails with 400 and writes nothing, so feedback.json holds just the two
        // earlier lines.
        assertEquals("failed 400", feedback(""))
        assertEquals(listOf("APP2", "APP"), File(console, "feedback.json").readLines().map { JSONObject(it).getString("applicationCode") })
    }
}
