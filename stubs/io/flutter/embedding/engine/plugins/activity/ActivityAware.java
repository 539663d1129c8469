// Stand-in for the Flutter embedding interface ActivityAware (not the real engine).
package io.flutter.embedding.engine.plugins.activity;

import androidx.annotation.NonNull;

/** A plugin that wants to know the activity its engine is shown in. */
public interface ActivityAware {

    void onAttachedToActivity(@NonNull ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
