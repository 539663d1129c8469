// Stand-in for the Flutter embedding type PluginRegistry, here a class (not the real engine).
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

/**
 * The plugins of one engine. add() attaches a plugin to the engine at once, and to the activity
 * too if one is attached. FlutterFragmentActivity calls attachToActivity/detachFromActivity and
 * removeAll. Used on the main thread.
 */
public class PluginRegistry {

    private static final String TAG = "PluginRegistry";

    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private ActivityPluginBinding activityBinding;

    public PluginRegistry(@NonNull FlutterPlugin.FlutterPluginBinding pluginBinding) {
        this.pluginBinding = pluginBinding;
    }

    /** Adds and attaches the plugin; a second plugin of the same class is ignored. */
    public void add(@NonNull FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            Log.w(TAG, "Plugin already added: " + plugin.getClass().getName());
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    /** Attaches every ActivityAware plugin to the activity, after detaching any previous one. */
    public void attachToActivity(@NonNull Activity activity, @NonNull Lifecycle lifecycle) {
        detachFromActivity();
        activityBinding = new Binding(activity, new HiddenLifecycleReference(lifecycle));
        for (FlutterPlugin plugin : snapshot()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    /** Calls onDetachedFromActivity on every ActivityAware plugin, if an activity is attached. */
    public void detachFromActivity() {
        if (activityBinding == null) {
            return;
        }
        activityBinding = null;
        for (FlutterPlugin plugin : snapshot()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
    }

    /** Detaches from the activity, then detaches every plugin from the engine and forgets it. */
    public void removeAll() {
        detachFromActivity();
        List<FlutterPlugin> all = snapshot();
        plugins.clear();
        for (FlutterPlugin plugin : all) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
    }

    private List<FlutterPlugin> snapshot() {
        return new ArrayList<>(plugins.values());
    }

    private static final class Binding implements ActivityPluginBinding {
        private final Activity activity;
        private final HiddenLifecycleReference lifecycle;

        Binding(Activity activity, HiddenLifecycleReference lifecycle) {
            this.activity = activity;
            this.lifecycle = lifecycle;
        }

        @NonNull
        @Override
        public Activity getActivity() {
            return activity;
        }

        @NonNull
        @Override
        public Object getLifecycle() {
            return lifecycle;
        }
    }
}
