package com.zenvetix.scanplugin.scan_plugin

import android.app.Activity
import android.content.Context

import androidx.lifecycle.Lifecycle

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ScanViewFactory(private val binaryMessenger: BinaryMessenger, private val activity: () -> Activity?, private val lifecycle: () -> Lifecycle) : PlatformViewFactory(
    StandardMessageCodec.INSTANCE) {
    /**
     * Creation args are ignored; every view gets the activity and lifecycle that the plugin
     * holds when the view is created, and the activity may be null.
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return JTScanPlatformView(activity(), binaryMessenger, viewId, lifecycle())
    }
}
