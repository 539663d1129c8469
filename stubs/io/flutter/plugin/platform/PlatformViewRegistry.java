// Stand-in for the Flutter embedding interface PlatformViewRegistry (not the real engine).
package io.flutter.plugin.platform;

import androidx.annotation.NonNull;

/** Where plugins register their platform view factories by view type. */
public interface PlatformViewRegistry {

    /** False if a factory is already registered for viewTypeId; the first one is kept. */
    boolean registerViewFactory(@NonNull String viewTypeId, @NonNull PlatformViewFactory factory);
}
