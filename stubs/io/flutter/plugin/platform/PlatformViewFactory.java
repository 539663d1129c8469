// Stand-in for the Flutter embedding class PlatformViewFactory (not the real engine).
package io.flutter.plugin.platform;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.MessageCodec;

/** Creates the platform views of one view type; creation arguments are decoded with createArgsCodec. */
public abstract class PlatformViewFactory {

    private final MessageCodec<Object> createArgsCodec;

    public PlatformViewFactory(@Nullable MessageCodec<Object> createArgsCodec) {
        this.createArgsCodec = createArgsCodec;
    }

    @NonNull
    public abstract PlatformView create(@NonNull Context context, int viewId, @Nullable Object args);

    @Nullable
    public final MessageCodec<Object> getCreateArgsCodec() {
        return createArgsCodec;
    }
}
