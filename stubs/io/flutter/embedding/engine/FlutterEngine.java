// Stand-in for the Flutter embedding class FlutterEngine (not the real engine).
package io.flutter.embedding.engine;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Holds the in-process messenger (DartExecutor), the plugins and the platform view factories.
 * No Dart code runs; see DartExecutor for how a test plays the Dart side.
 */
public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();
    private final Map<String, PlatformViewFactory> viewFactories = new ConcurrentHashMap<>();
    private final PluginRegistry plugins;

    public FlutterEngine(@NonNull Context context) {
        Context applicationContext = context.getApplicationContext();
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
                applicationContext != null ? applicationContext : context,
                dartExecutor,
                (viewTypeId, factory) -> viewFactories.putIfAbsent(viewTypeId, factory) == null));
    }

    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    @NonNull
    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Dart side: the factory registered for viewType, or null. */
    @Nullable
    public PlatformViewFactory getPlatformViewFactory(@NonNull String viewType) {
        return viewFactories.get(viewType);
    }
}
