// Stand-in for the Flutter embedding interface PlatformView (not the real engine).
package io.flutter.plugin.platform;

import android.view.View;

/** A native view shown inside the app's UI. */
public interface PlatformView {

    View getView();

    /** Called when the view is no longer used. */
    void dispose();
}
