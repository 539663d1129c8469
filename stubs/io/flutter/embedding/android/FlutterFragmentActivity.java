// Stand-in for the Flutter embedding class FlutterFragmentActivity (not the real engine).
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * An activity that hosts a FlutterEngine. onCreate takes the engine from provideFlutterEngine,
 * or creates one, passes it to configureFlutterEngine, then attaches the engine's ActivityAware
 * plugins to this activity. onDestroy detaches them, and detaches all plugins from the engine if
 * this activity created it. Nothing is drawn: the content view is left to the subclass.
 */
public class FlutterFragmentActivity extends FragmentActivity {

    private FlutterEngine flutterEngine;
    private boolean ownsEngine;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlutterEngine engine = provideFlutterEngine(this);
        ownsEngine = engine == null;
        if (engine == null) {
            engine = new FlutterEngine(this);
        }
        flutterEngine = engine;
        configureFlutterEngine(engine);
        engine.getPlugins().attachToActivity(this, getLifecycle());
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            flutterEngine.getPlugins().detachFromActivity();
            if (ownsEngine) {
                flutterEngine.getPlugins().removeAll();
            }
        }
        super.onDestroy();
    }

    /** Override to supply an engine; null (the default) makes this activity create its own. */
    @Nullable
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        return null;
    }

    /** Override to register plugins and channels on the engine; called once from onCreate. */
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    /** The engine of this activity, set in onCreate; the way in for a test playing the Dart side. */
    @Nullable
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
