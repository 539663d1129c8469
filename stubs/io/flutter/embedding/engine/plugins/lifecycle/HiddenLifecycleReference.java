// Stand-in for the Flutter embedding class HiddenLifecycleReference (not the real engine).
package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

/** Wraps the androidx Lifecycle of the activity a plugin is attached to. */
public class HiddenLifecycleReference {

    private final Lifecycle lifecycle;

    public HiddenLifecycleReference(@NonNull Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @NonNull
    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
