/*
 * Builds a JtPlatformWebView for each view Flutter creates, passing the messenger and view id;
 * decoded creation args must be a map or null, or the cast throws.
 */
package com.jt.express.web.view

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class JtPlatformWebViewFactory(private val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(
        context: Context,
        id: Int,
        args: Any?
    ): PlatformView {
        return JtPlatformWebView(messenger, context, id, args as Map<String, Any?>?)
    }
}
