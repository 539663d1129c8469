/*
 * Exercises DownloadManager's resumable download against files served from the console folder,
 * recording every listener callback. One test seeds a DbHolder record and a partial target by
 * hand, so the download has to resume from the saved byte position. It then downloads again to
 * show that a finished record needs no new request. The other test starts the same URL and path
 * twice and also fetches a missing file. The task id is DownloadManager.digest of the URL followed
 * by the target's absolute path, the same key the saved FileInfo uses.
 */
package com.zenvetix.android.update

import com.zenvetix.android.download.DownloadListener
import com.zenvetix.android.download.DownloadManager
import com.zenvetix.android.download.db.DbHolder
import com.zenvetix.android.download.db.FileInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import kotlin.random.Random

/** The resumable download the update dialog, the silent download and the sandbox use. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DownloadManagerTest : ConsoleTestBase() {
    /**
     * Records each callback as text in call order, so tests can compare the whole sequence.
     */
    private class Events : DownloadListener {
        val seen = mutableListOf<String>()
        override fun onProgress(total: Long, progress: Long) { seen += "progress $progress/$total" }
        override fun onFail(errorInfo: String?) { seen += "fail $errorInfo" }
        override fun repeat() { seen += "repeat" }
        override fun complete() { seen += "complete" }
    }

    private fun served(name: String, size: Int): ByteArray {
        // Seeded with 1, so every run serves the same bytes.
        val bytes = Random(1).nextBytes(size)
        File(console, "files/$name").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        return bytes
    }

    @Test
    fun resumesFromTheRecordedPositionAndKnowsAFinishedFile() {
        val bytes = served("pkg.zip", 100_000)
        val url = backEnd.url() + "console/files/pkg.zip"
        // The target already holds the first 40 000 of the 100 000 bytes, matching the saved
        // position.
        val target = File(tmp.root, "out/pkg.zip").apply { parentFile!!.mkdirs(); writeBytes(bytes.copyOf(40_000)) }
        val id = DownloadManager.digest(url + target.absolutePath)
        // Saved under the id the manager computes from URL plus path, with position 40 000 and
        // size 100 000, so the download finds it.
        DbHolder(context).saveFile(FileInfo(id, url, target.absolutePath, 40_000, 100_000))

        val events = Events()
        DownloadManager.getInstance().download(context, url, target.absolutePath, events)
        assertTrue(idleUntil { "complete" in events.seen })
        // The resume shows in the request: the range starts at the saved 40 000 and is open-ended.
        assertEquals("bytes=40000-", requests("pkg.zip").single().header("range"))
        assertArrayEquals(bytes, target.readBytes())
        // The saved position now equals the full size, which is how a finished file is known.
        assertEquals(100_000L, DbHolder(context).getFileInfo(id)!!.downloadLocation)

        val again = Events()
        DownloadManager.getInstance().download(context, url, target.absolutePath, again)
        assertTrue(idleUntil { "complete" in again.seen })
        assertEquals("finished file: no new request", 1, requests("pkg.zip").size)
    }

    /**
     * A second start for the same URL and path gets only repeat, while the first listener
     * completes and the file reaches full size. A missing file is reported once as "fail HTTP
     * 404".
     */
    @Test
    fun sameTaskTwiceRepeatsAndAMissingFileFails() {
        served("big.zip", 2_000_000)
        val url = backEnd.url() + "console/files/big.zip"
        val path = File(tmp.root, "big.zip").absolutePath
        val first = Events()
        val second = Events()
        DownloadManager.getInstance().download(context, url, path, first)
        DownloadManager.getInstance().download(context, url, path, second)
        assertTrue(idleUntil { "complete" in first.seen })
        // The second listener sees nothing else, not even progress or complete.
        assertEquals(listOf("repeat"), second.seen)
        assertEquals(2_000_000L, File(path).length())

        val missing = Events()
        DownloadManager.getInstance().download(context, backEnd.url() + "console/files/none.apk", File(tmp.root, "none.apk").absolutePath, missing)
        assertTrue(idleUntil { missing.seen.isNotEmpty() })
        assertEquals(listOf("fail HTTP 404"), missing.seen)
    }
}
