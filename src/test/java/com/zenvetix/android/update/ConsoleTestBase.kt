/*
 * Gives each console test a fresh BackEnd server in a temporary folder, an initialised
 * TerminalConsoleManager, a FragmentActivity and a wifi network. It also resets the process-wide
 * download and dialog state before and after each test. Subclasses write fixture JSON into the
 * console folder, call the client, and then poll with idleUntil, which idles the main looper so
 * posted callbacks run. They read what the server received through requests. The console folder is
 * created on every access, so fixtures can be written first.
 */
package com.zenvetix.android.update

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import backend.BackEnd
import com.zenvetix.android.download.DownloadManager
import com.zenvetix.android.update.bean.TerminalOptionsBean
import com.zenvetix.android.update.manager.JtUpdateManager
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** Starts the back-end stand-in in a temp folder and inits the console client the way the app does. */
abstract class ConsoleTestBase {
    @get:Rule
    val tmp = TemporaryFolder()
    lateinit var backEnd: BackEnd
    lateinit var activity: FragmentActivity
    val context: Context get() = RuntimeEnvironment.getApplication()
    val console get() = File(backEnd.dir(), "console").apply { mkdirs() }

    @Before
    fun startConsole() {
        backEnd = BackEnd.start(tmp.newFolder("backend"))
        // FileProvider keeps its roots per authority in a static cache; each test has new folders
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // DownloadManager and the dialog flag are process-wide, so they are reset before init;
        // otherwise a task or a showing flag could carry over from the previous test.
        DownloadManager.getInstance().clear()
        JtUpdateManager.updateDialogIsShowing = false
        // The fixtures and assertions rely on these values: "key" in the appKey header, APP, PROD
        // and dev-1 in requests and records, and "jt" in the silent file path.
        TerminalConsoleManager.getInstance().init(
            context, TerminalOptionsBean("key", "APP", "1.4.1", "PROD", "dev-1", "secret", "jt")
        )
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        network(wifi = true)
    }

    @After
    fun stopConsole() {
        DownloadManager.getInstance().clear()
        runCatching { backEnd.stop() }
    }

    /**
     * Makes the active network report internet access with either wifi or cellular transport; the
     * silent-download test switches between the two.
     */
    fun network(wifi: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** A version on the stand-in: code, strategy, link (relative = a served file). */
    fun versions(vararg v: Triple<String, String, String>) {
        // Writes versions.json with one object per Triple, giving the application code APP and the
        // strategy code as text.
        File(console, "versions.json").writeText(v.joinToString(",", "[", "]") {
            """{"applicationCode":"APP","versionCode":"${it.first}","updateStrategy":{"code":"${it.second}"},
               "downloadLink":"${it.third}","updatePresentation":"fixes"}"""
        })
    }

    /** An APK of this app (the resource apk of the build, whose manifest names the app's package). */
    fun serveApk(name: String): File {
        val f = File(console, "files/$name")
        f.parentFile!!.mkdirs()
        // The path is relative, so this needs the working directory to be the module that holds
        // target/.
        File("target/resources.ap_").copyTo(f, overwrite = true)
        return f
    }

    /**
     * Idles the main looper before each check and sleeps 10 ms between checks. With a condition
     * that is always false, it simply runs the looper for the whole timeout and returns false.
     */
    fun idleUntil(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(10)
        }
        return false
    }

    /**
     * Matches by path suffix over every request received so far in the test, so counts are
     * cumulative.
     */
    fun requests(path: String) = backEnd.received().filter { it.path.endsWith(path) }
}
