package start

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import backend.BackEnd
import com.zenvetix.android.sandbox.bridge.BridgeWebView
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * The start: runs the app as its host would, under Robolectric, and plays the Dart side and the
 * device from a file of lines (system property start.file, default examples/start.txt):
 *   call <channel> <method> [json]       a method call from Dart; prints the reply
 *   listen <channel> [json]              Dart listens to an event channel; prints each event
 *   handle <channel> [json]              Dart answers the app's calls on channel with json (none: notImplemented)
 *   view <viewType> <id> [json]          creates a platform view with its creation params
 *   broadcast <action> [json extras]     a broadcast as the device sends it
 *   location <latitude> <longitude>      the device's location (GPS provider)
 *   clock <millis>                       advances the clock, running what falls due
 *   sleep <millis>                       waits in real time (for network work), the clock going along
 *   screenshot <file.png>                the foreground window as a PNG
 *   grant <permission>...                the user grants these permissions
 *   press <view id name> [millis]        the user taps the view (in the showing dialog, else the
 *                                        foreground window), or holds it for millis in real time;
 *                                        a view not shown is not pressed
 *   network <wifi|mobile|none>           the device's active network (at start: Wi-Fi with internet)
 *   page <channel> [json data]           the page in the foreground web view (JtWebActivity's, else the
 *                                        last JtWebView view) calls the native channel as jt_bridge.js does
 *   background / foreground              the user leaves the app (Home: paused, stopped) / comes back
 * It starts the back-end stand-in (data in target/start-backend, first copied from start.backend,
 * default examples/backend), takes camera frames from examples/frames
 * unless jt.camera.frames names another folder, and prints each reply, each call and
 * event that the app sends to Dart, the toasts, dialogs, started activities, the URLs the web
 * views load and the scripts the app runs in them. Each intent of the app's own builds a new activity,
 * except one with FLAG_ACTIVITY_REORDER_TO_FRONT while an instance of its class is alive: that
 * instance comes to the front (restarted if stopped, given the intent as a new intent), as Android
 * does. Dart talks to the engine of the MainActivity last built or brought to the front.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartRun::class.java)
        result.failures.forEach { println("start failed: ${it.trace}") }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Prints the URLs the web views load and the scripts the app runs in them. */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String?, headers: Map<String, String>?) = println("page loads $url").also { super.loadUrl(url, headers) }

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) =
        println("page runs $script").also { super.evaluateJavascript(script, callback) }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PageShadow::class])
class StartRun {
    private val codec = StandardMethodCodec.INSTANCE
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var shown: ActivityController<Activity>
    private val alive = mutableListOf<ActivityController<Activity>>()
    private val foreground get() = shown.get()
    private lateinit var host: FlutterFragmentActivity
    private val dart get() = host.flutterEngine!!.dartExecutor
    private var pageCalls = 0
    private var toasts = 0
    private var dialogs = 0

    @Test
    fun run() {
        val file = File(System.getProperty("start.file", "examples/start.txt"))
        if (System.getProperty("jt.camera.frames") == null) System.setProperty("jt.camera.frames", "examples/frames")
        val data = File("target/start-backend").apply { deleteRecursively() }
        File(System.getProperty("start.backend", "examples/backend")).takeIf { it.isDirectory }?.copyRecursively(data)
        val backEnd = BackEnd.start(data)
        println("back-end stand-in at ${backEnd.url()}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        step("network wifi")
        shown = build(launch)
        host = foreground as FlutterFragmentActivity
        println("started ${foreground.javaClass.simpleName}")
        report()
        file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            step(line)
            idle()
            report()
        }
        backEnd.stop()
    }

    private fun step(line: String) {
        val parts = line.split(Regex("\\s+"), limit = 4)
        fun json(i: Int) = line.split(Regex("\\s+"), limit = i + 1).getOrNull(i)?.let { toJava(JSONTokener(it).nextValue()) }
        when (parts[0]) {
            "call" -> dart.dartSend(parts[1], codec.encodeMethodCall(MethodCall(parts[2], json(3)))) { reply ->
                println("reply ${parts[1]}.${parts[2]}: ${decode(reply)}")
            }
            "listen" -> {
                dart.dartSetMessageHandler(parts[1]) { message, _ ->
                    println("event ${parts[1]}: ${decode(message)}")
                }
                dart.dartSend(parts[1], codec.encodeMethodCall(MethodCall("listen", json(2)))) { }
            }
            "handle" -> {
                val answer = json(2)
                dart.dartSetMessageHandler(parts[1]) { message, reply ->
                    val call = codec.decodeMethodCall(message!!)
                    println("app calls ${parts[1]}.${call.method}(${call.arguments})")
                    reply.reply(if (answer == null) null else codec.encodeSuccessEnvelope(answer))
                }
            }
            "view" -> {
                val factory = host.flutterEngine!!.getPlatformViewFactory(parts[1]) ?: return println("no view factory ${parts[1]}")
                val params = json(3)?.let { p -> factory.createArgsCodec?.let { it.decodeMessage(it.encodeMessage(p)) } ?: p }
                val view = factory.create(host, parts[2].toInt(), params).view!!
                host.addContentView(view, ViewGroup.LayoutParams(-1, -1))
                println("view ${parts[1]} #${parts[2]} created: ${view.javaClass.simpleName}")
            }
            "broadcast" -> app.sendBroadcast(Intent(parts[1]).setPackage(app.packageName).also { intent ->
                (json(2) as? Map<*, *>)?.forEach { (k, v) -> intent.putExtra(k.toString(), v.toString()) }
            })
            "location" -> shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = parts[1].toDouble(); longitude = parts[2].toDouble(); accuracy = 5f; time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
            "clock" -> ShadowLooper.idleMainLooper(parts[1].toLong(), TimeUnit.MILLISECONDS)
            "sleep" -> {
                val end = System.currentTimeMillis() + parts[1].toLong()
                while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(20) }
            }
            "screenshot" -> {
                val root = foreground.window.decorView
                val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                FileOutputStream(parts[1]).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot ${parts[1]} (${bitmap.width}x${bitmap.height})")
            }
            "grant" -> shadowOf(app).grantPermissions(*parts.drop(1).flatMap { it.split(" ") }.toTypedArray())
            "press" -> {
                val id = app.resources.getIdentifier(parts[1], "id", app.packageName)
                val view = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.findViewById<View>(id)
                    ?: foreground.window.decorView.findViewById(id) ?: return println("no view ${parts[1]}")
                if (!view.isShown) return println("not shown: ${parts[1]}")
                val hold = parts.getOrNull(2) ?: return println("clicked: ${view.performClick()}")
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
                step("sleep $hold")
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
            }
            "network" -> {
                val cm = app.getSystemService(ConnectivityManager::class.java)
                val type = listOf("mobile", "wifi").indexOf(parts[1]) // ConnectivityManager.TYPE_* = NetworkCapabilities.TRANSPORT_*
                shadowOf(cm).setActiveNetworkInfo(if (type < 0) null else ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true))
                val net = cm.activeNetwork ?: return
                val caps = ShadowNetworkCapabilities.newInstance()
                shadowOf(caps).addTransportType(type); shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(cm).setNetworkCapabilities(net, caps)
                shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(net, caps) }
            }
            "page" -> {
                fun web(v: View): BridgeWebView? = v as? BridgeWebView ?: (v as? ViewGroup)?.let { g -> (g.childCount - 1 downTo 0).firstNotNullOfOrNull { web(g.getChildAt(it)) } }
                val page = web(foreground.window.decorView) ?: web(host.window.decorView) ?: return println("no page")
                val data = line.split(Regex("\\s+"), limit = 3).getOrNull(2)?.let { JSONTokener(it).nextValue() }
                val call = JSONObject().put("data", JSONObject().put("method", parts[1]).put("data", data)).put("callbackId", ++pageCalls)
                (shadowOf(page).getJavascriptInterface(BridgeWebView.BRIDGE_NAME) as BridgeWebView.JsBridge).call("jtH5CallNativeApi", "$call")
            }
            "background" -> shown.pause().stop()
            "foreground" -> shown.restart().resume()
            else -> println("unknown line")
        }
    }

    private fun decode(reply: ByteBuffer?): String = when (reply) {
        null -> "notImplemented"
        else -> try { "${codec.decodeEnvelope(reply)}" } catch (e: FlutterException) { "error ${e.code} ${e.message} ${e.details ?: ""}" }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Builds and starts the activity that the intent names, as a live one. */
    private fun build(intent: Intent) = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().also { alive += it }

    private fun stage(c: ActivityController<Activity>) = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(c.get())

    /** Prints the toasts and dialogs shown since last time, and launches the activities the app started. */
    private fun report() {
        if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        ShadowDialog.getShownDialogs().drop(dialogs).forEach { d ->
            val text = (d as? AlertDialog)?.let { shadowOf(it).let { s -> "${s.title ?: ""} ${s.message ?: ""}".trim() } } ?: ""
            println("dialog: ${d.javaClass.simpleName} $text".trim())
        }
        dialogs = ShadowDialog.getShownDialogs().size
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: shadowOf(foreground).nextStartedActivity ?: break
            val own = intent.component?.takeIf { it.packageName == app.packageName }
            if (own == null) { println("intent: ${intent.action} ${intent.data ?: ""}".trim()); continue }
            val back = alive.takeIf { intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0 }
                ?.lastOrNull { it.get().javaClass.name == own.className && !it.get().isFinishing && !it.get().isDestroyed }
            if (back != null) {
                if (back !== shown && stage(shown) == Stage.RESUMED) shown.pause().stop()
                when (stage(back)) { Stage.RESUMED -> back.pause(); Stage.STOPPED -> back.restart(); else -> {} }
                shown = back.newIntent(intent).resume()
            } else shown = build(intent)
            (foreground as? FlutterFragmentActivity)?.let { host = it }
            println("${if (back != null) "to the front" else "activity"}: ${foreground.javaClass.simpleName}")
        }
    }

    private fun toJava(v: Any?): Any? = when (v) {
        JSONObject.NULL, null -> null
        is JSONObject -> HashMap<String, Any?>().also { m -> v.keys().forEach { m[it] = toJava(v.get(it)) } }
        is JSONArray -> ArrayList<Any?>().also { l -> for (i in 0 until v.length()) l.add(toJava(v.get(i))) }
        else -> v
    }
}
