/*
 * Connects the PdaUtil scan callback to Flutter: the "scan_plugin" method channel registers or
 * unregisters that callback and reopens a gate, and the "scan_plugin_pda" event channel carries
 * each accepted scan to Dart. The parseFinish flag lets one non-blank scan through, then drops the
 * rest until "register" or "parseFinish" clears it. Accepted scans are posted to the front of the
 * main looper queue. They are lost if no Dart listener holds the sink at that moment. When
 * attached to an activity, it also registers four platform-view factories, which read the current
 * activity and lifecycle through lambdas.
 */
package com.zenvetix.scanplugin.scan_plugin

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.NonNull
import androidx.lifecycle.Lifecycle

import com.obreno.pdasdk.OnPdaScanCallBack
import com.obreno.pdasdk.PdaUtil

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class ScanPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, EventChannel.StreamHandler {

  private lateinit var channel : MethodChannel
  private lateinit var pdaEventChannel: EventChannel

  private var activity: Activity? = null
  private var flutterBinding: FlutterPlugin.FlutterPluginBinding? = null
  private var lifecycle: Lifecycle? = null
  /**
   * True from the moment a scan is accepted until Dart calls "register" or "parseFinish"; while
   * true, every incoming scan is dropped.
   */
  private var parseFinish = false

  /**
   * Set by onListen and cleared by onCancel; when null, an accepted scan is discarded, yet
   * parseFinish has already become true.
   */
  private var eventSink: EventChannel.EventSink? = null

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.e("scan","onAttachedToEngine")
    flutterBinding = flutterPluginBinding
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "scan_plugin")
    channel.setMethodCallHandler(this)
    pdaEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "scan_plugin_pda")
    pdaEventChannel.setStreamHandler(this)
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    when (call.method) {
      "register" -> {
        Log.e("scan","巴枪register")
        parseFinish = false
        PdaUtil.register(flutterBinding?.applicationContext, pdaScanCallBack)
        result.success(null)
      }
      "unregister" -> {
        Log.e("scan","巴枪unregister")
        PdaUtil.unRegister(flutterBinding?.applicationContext)
        result.success(null)
      }
      "parseFinish" -> {
        // Reopens the gate so the next non-blank scan is forwarded; no scan data is returned
        // through this result.
        parseFinish = false
        Log.e("scan","parseFinish为false")
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    pdaEventChannel.setStreamHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    Log.e("scan","onAttachedToActivity")
    activity = binding.activity
    // The embedding hands over the lifecycle wrapped in HiddenLifecycleReference; the cast unwraps
    // it so views can observe the real Lifecycle.
    lifecycle = (binding.lifecycle as HiddenLifecycleReference).lifecycle
    lifecycle ?: return
    // Without an engine binding, no view factories are registered.
    flutterBinding?.apply {
      // Each factory reads the activity and lifecycle of the latest attach when it creates a view;
      // a second registration of a type is refused and the first factory is kept.
      platformViewRegistry.registerViewFactory("jt_scanView", ScanViewFactory(binaryMessenger, { activity }, { lifecycle!! }))
      platformViewRegistry.registerViewFactory("jt_videoView", VideoViewFactory(binaryMessenger, { activity }, { lifecycle!! }))
      platformViewRegistry.registerViewFactory("jt_photoView", CaptureViewFactory(binaryMessenger, { activity }, { lifecycle!! }))
      platformViewRegistry.registerViewFactory("jt_scanObjView", ScanObjViewFactory(binaryMessenger, { activity }, { lifecycle!! }))
    }
  }

  /**
   * Cleared during a configuration change and restored in onReattachedToActivityForConfigChanges;
   * a factory lambda run in that gap sees null.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
    lifecycle = null
  }
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
    lifecycle = (binding.lifecycle as HiddenLifecycleReference).lifecycle
  }
  override fun onDetachedFromActivity() {
    activity = null
    lifecycle = null
  }

  ///结果回调
  private val pdaScanCallBack: OnPdaScanCallBack = object :
    OnPdaScanCallBack {
    // A blank scan, for example "   ", returns here without closing the gate, so the next real
    // scan still passes.
    override fun padScanCallBack(scanData: String) {
      Log.e("scan",scanData)
      if (scanData.isBlank())
        return
      if (parseFinish) {
        Log.e("scan","parseFinish为true")
        return
      }
      // Set before posting, so a second scan that arrives before the posted block runs is already
      // dropped.
      parseFinish = true
      // Flutter channel messages must be sent on the main thread; postAtFrontOfQueue also runs
      // this block ahead of messages already queued there.
      Handler(Looper.getMainLooper()).postAtFrontOfQueue {
        Log.e("scan", "eventSink是否为空：" + (eventSink==null))
        Log.e("scan","结果透传给flutter层："+ scanData)
        eventSink?.success(scanData) // 推送数据到flutter层
      }
    }
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    Log.e("scan","eventSink onListen")
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    Log.e("scan","eventSink onCancel")
    eventSink = null
  }

}
