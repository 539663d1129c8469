package com.zenvetix.android.sandbox

import android.app.Application
import com.zenvetix.android.sandbox.db.WebAppDb
import com.zenvetix.android.sandbox.db.WebAppInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the app's App is not needed here
class OfflineTest : SandboxTestBase() {
    /**
     * A getter, so each use reads the database that newSandboxClient set for the running test.
     */
    private val dao get() = WebAppDb.getInstance().webAppDao
    private fun appDir(appId: String) = File(app.filesDir, "JtOfflineWebAssets/$appId")

    /**
     * Installation runs in the background, so this waits until the row's currentVersion matches.
     */
    private fun installed(appId: String, version: String) =
        waitUntil("$appId $version installed") { dao.queryByKey(appId)?.currentVersion == version }

    @Test
    fun aNewVersionWithAWrongMd5IsDroppedAndAGoodOneIsSwappedInOnTheNextOpen() {
        // Published with no extra fields, the package installs as V1.0.0.
        publish("app1", zip("index.html" to "v1"))
        initPlugin()
        installed("app1", "V1.0.0")

        // The listed md5 does not match this zip, so the download is dropped: the version stays
        // V1.0.0 and no new folder is left behind.
        publish("app1", zip("index.html" to "v2"), """{"versionCode":"V1.0.1","thirtyTwoMd5":"0123456789abcdef0123456789abcdef"}""")
        JtWebSandboxClient.getInstance().syncOfflineAppData()
        waitUntil("md5 check") { ShadowLog.getLogsForTag("JtWebSandboxClient").any { it.msg == "app1 md5 mismatch" } }
        assertEquals("V1.0.0", dao.queryByKey("app1")!!.currentVersion)
        assertEquals(listOf("cur"), appDir("app1").list()!!.toList())

        // Without an md5 field the zip is accepted; it lands in new while cur keeps v1 until the
        // page is opened again.
        publish("app1", zip("index.html" to "v2"), """{"versionCode":"V1.0.1"}""")
        JtWebSandboxClient.getInstance().syncOfflineAppData()
        installed("app1", "V1.0.1")
        assertEquals(setOf("cur", "new"), appDir("app1").list()!!.toSet())
        assertEquals("v1", File(appDir("app1"), "cur/index.html").readText())

        // Opening moves new into cur, serves cur/index.html and leaves only cur.
        val url = JtWebSandboxClient.getInstance().handleUrl(app, "https://h5.example/", "app1")
        assertEquals("file://${appDir("app1").absolutePath}/cur/index.html", url)
        assertEquals("v2", File(appDir("app1"), "cur/index.html").readText())
        assertEquals(listOf("cur"), appDir("app1").list()!!.toList())
    }

    @Test
    fun clearCacheDeletesTheRowsAndTheFiles() {
        publish("app1", zip("index.html" to "v1"))
        initPlugin()
        installed("app1", "V1.0.0")
        // clearCache replies true at once and deletes later, hence the wait for no rows and no
        // asset folder.
        assertEquals(true, dartCall("jtwebviewplugin", "clearCache"))
        waitUntil("cleared") { dao.queryAll().isNullOrEmpty() && !File(app.filesDir, "JtOfflineWebAssets").exists() }
    }

    @Test
    fun handleUrlServesTheOriginalUrlUnlessAnUpToDatePackageHasTheIndex() {
        val client = JtWebSandboxClient.getInstance()
        // Only init, without initPlugin, so no sync runs and rows are inserted by hand.
        client.init(app, SandboxConfig())
        val url = "https://h5.example/?offlineAppId=a1#/p"
        // A URL with no offlineAppId and no appId argument comes back unchanged.
        assertEquals("https://h5.example/x", client.handleUrl(app, "https://h5.example/x"))
        assertEquals(url, client.handleUrl(app, url)) // no row
        dao.insert(WebAppInfo("a1", version = "V1.0.1", currentVersion = "V1.0.0"))
        assertEquals(url, client.handleUrl(app, url)) // newer version: downloads, serves online
        dao.insert(WebAppInfo("a1", version = "V1.0.0", currentVersion = "V1.0.0"))
        assertEquals(url, client.handleUrl(app, url)) // no package files
        // An index in new is enough to serve offline: it is moved into cur, and the fragment stays
        // with offlineAppId put after it.
        File(appDir("a1"), "new").mkdirs()
        File(appDir("a1"), "new/index.html").writeText("n")
        val offline = "file://${appDir("a1").absolutePath}/cur/index.html#/p?offlineAppId=a1"
        assertEquals(offline, client.handleUrl(app, url))
        assertFalse(File(appDir("a1"), "new").exists())
        File(appDir("a1"), "cur/app").mkdirs()
        File(appDir("a1"), "cur/app/index.html").writeText("a")
        // With appId given, the URL path picks the file under cur and the query string is kept.
        assertEquals("file://${appDir("a1").absolutePath}/cur/app/index.html?x=1", client.handleUrl(app, "https://h5.example/app?x=1", "a1"))
        assertEquals("file://${appDir("a1").absolutePath}/cur/index.html#/p", client.handleUrl(app, "https://h5.example/index.html#/p", "a1"))
        // online = true on the row forces the online URL, and so does isOnline in the config
        // below.
        dao.insert(WebAppInfo("a1", version = "V1.0.0", currentVersion = "V1.0.0", online = true))
        assertEquals(url, client.handleUrl(app, url))
        dao.insert(WebAppInfo("a1", version = "V1.0.0", currentVersion = "V1.0.0"))
        client.init(app, SandboxConfig(isOnline = true))
        assertEquals(url, client.handleUrl(app, url))
        client.init(app, SandboxConfig())
        // Back on the default config, the same row is served offline again.
        assertTrue(client.handleUrl(app, url).startsWith("file://"))
    }

    @Test
    fun versionsCompareNumberByNumber() {
        // server is the row's version, local its currentVersion.
        fun info(server: String?, local: String?) = WebAppInfo("a", version = server, currentVersion = local)
        // An empty local version counts as older than any server version.
        assertTrue(info("V1.0.0", "").hasNewVersion())
        // Parts compare as numbers and the case of V does not matter: 10 beats 9.
        assertTrue(info("V1.2.10", "v1.2.9").hasNewVersion())
        assertFalse(info("V1.2.9", "V1.2.10").hasNewVersion())
        // A server version older than the local one is not new, yet still calls for updating the
        // current version.
        assertTrue(info("V1.2.9", "V1.2.10").isNeedUpdateCurrentVersion())
        assertFalse(info("V1.0.0", "V1.0.0").hasNewVersion())
        assertFalse(info("V1.0.0", "V1.0.0").isNeedUpdateCurrentVersion())
        assertFalse(info("V1.3", "V1.2.0").hasNewVersion()) // part counts differ
        // A null server version is never new.
        assertFalse(info(null, "V1.0.0").hasNewVersion())
    }
}
