// Registers the app's plugins with the engine.
package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {

    private static final String TAG = "GeneratedPluginRegistrant";

    /**
     * Each plugin is added in its own try block. A plugin that throws while being built or added
     * is logged and skipped, and the next one still registers. ScanPlugin is added before
     * JtWebViewPlugin.
     */
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.zenvetix.scanplugin.scan_plugin.ScanPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin ScanPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.jt.express.web.JtWebViewPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin JtWebViewPlugin", e);
        }
    }
}
