package start

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import backend.BackEnd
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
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
 *                                        foreground window), or holds it for millis in real time
 * It starts the back-end stand-in (data in target/start-backend, first copied from examples/backend), takes camera frames from examples/frames
 * unless jt.camera.frames names another folder, and prints each reply, each call and
 * event that the app sends to Dart, the toasts, dialogs and started activities.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartRun::class.java)
        result.failures.forEach { println("start failed: ${it.trace}") }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    private val codec = StandardMethodCodec.INSTANCE
    private val app get() = RuntimeEnvironment.getApplication()
    private var foreground: Activity? = null
    private lateinit var host: FlutterFragmentActivity
    private var toasts = 0
    private var dialogs = 0

    @Test
    fun run() {
        val file = File(System.getProperty("start.file", "examples/start.txt"))
        if (System.getProperty("jt.camera.frames") == null) System.setProperty("jt.camera.frames", "examples/frames")
        val data = File("target/start-backend").apply { deleteRecursively() }
        File("examples/backend").takeIf { it.isDirectory }?.copyRecursively(data)
        val backEnd = BackEnd.start(data)
        println("back-end stand-in at ${backEnd.url()}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
            .setup().get()
        foreground = activity
        host = activity as FlutterFragmentActivity
        println("started ${activity.javaClass.simpleName}")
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
        val dart = host.flutterEngine!!.dartExecutor
        when (parts[0]) {
            "call" -> dart.dartSend(parts[1], codec.encodeMethodCall(MethodCall(parts[2], json(3)))) { reply ->
                println("reply ${parts[1]}.${parts[2]}: ${decode(reply)}")
            }
            "listen" -> {
                dart.dartSetMessageHandler(parts[1]) { message, _ ->
                    println("event ${parts[1]}: ${if (message == null) "end of stream" else decode(message)}")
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
                val root = foreground!!.window.decorView
                val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                FileOutputStream(parts[1]).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot ${parts[1]} (${bitmap.width}x${bitmap.height})")
            }
            "grant" -> shadowOf(app).grantPermissions(*parts.drop(1).flatMap { it.split(" ") }.toTypedArray())
            "press" -> {
                val id = app.resources.getIdentifier(parts[1], "id", app.packageName)
                val view = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.findViewById<View>(id)
                    ?: foreground!!.window.decorView.findViewById(id) ?: return println("no view ${parts[1]}")
                val hold = parts.getOrNull(2) ?: return println("clicked: ${view.performClick()}")
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
                step("sleep $hold")
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
            }
            else -> println("unknown line")
        }
    }

    private fun decode(reply: ByteBuffer?): String = when (reply) {
        null -> "notImplemented"
        else -> try { "${codec.decodeEnvelope(reply)}" } catch (e: FlutterException) { "error ${e.code} ${e.message} ${e.details ?: ""}" }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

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
            foreground = Robolectric.buildActivity(Class.forName(own.className) as Class<Activity>, intent).setup().get()
            println("activity: ${foreground!!.javaClass.simpleName}")
        }
    }

    private fun toJava(v: Any?): Any? = when (v) {
        JSONObject.NULL, null -> null
        is JSONObject -> HashMap<String, Any?>().also { m -> v.keys().forEach { m[it] = toJava(v.get(it)) } }
        is JSONArray -> ArrayList<Any?>().also { l -> for (i in 0 until v.length()) l.add(toJava(v.get(i))) }
        else -> v
    }
}
