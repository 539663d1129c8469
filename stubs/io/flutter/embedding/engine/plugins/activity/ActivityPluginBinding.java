// Stand-in for the Flutter embedding interface ActivityPluginBinding (not the real engine).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import androidx.annotation.NonNull;

/** What an ActivityAware plugin gets from the activity it is attached to. */
public interface ActivityPluginBinding {

    @NonNull
    Activity getActivity();

    /** A HiddenLifecycleReference wrapping the activity's Lifecycle. */
    @NonNull
    Object getLifecycle();
}
