// Stand-in for CameraX's androidx.camera.core.impl.utils.executor.CameraXExecutors: the main-thread executor.
package androidx.camera.core.impl.utils.executor;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.Executor;

public final class CameraXExecutors {
    private CameraXExecutors() {
    }

    /**
     * A new executor on each call, unlike CameraX's shared one.
     */
    public static Executor mainThreadExecutor() {
        Handler handler = new Handler(Looper.getMainLooper());
        return handler::post;
    }
}
