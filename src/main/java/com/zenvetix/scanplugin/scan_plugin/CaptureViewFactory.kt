/*
 * Builds the native capture view for each platform-view request from Flutter, reading optional
 * compression settings from the creation arguments. The activity and lifecycle are fetched through
 * the supplied functions at the moment each view is created.
 */
package com.zenvetix.scanplugin.scan_plugin

import android.app.Activity
import android.content.Context
import androidx.lifecycle.Lifecycle
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class CaptureViewFactory(
    private val binaryMessenger: BinaryMessenger,
    private val activity: () -> Activity?,
    private val lifecycle: () -> Lifecycle,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return try {
            // Arguments are decoded by the standard codec. A missing or non-map value, or entries
            // of the wrong type, become null and fall back to compression on at quality 95.
            val arguments = args as? Map<*, *>
            val needCompression = arguments?.get("needCompression") as? Boolean
            val compressionQuality = arguments?.get("compressionQuality") as? Int
            JTCapturePlatformView(activity(), binaryMessenger, viewId, lifecycle(), needCompression ?: true, compressionQuality ?: 95)
        } catch (e: Throwable) {
            // Any failure while building the view is logged, and one more attempt is made with the
            // default settings.
            e.printStackTrace()
            JTCapturePlatformView(activity(), binaryMessenger, viewId, lifecycle(), true, 95)
        }
    }
}
