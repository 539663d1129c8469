// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider: binds use cases to a
// FileCamera (frames from image files, see FileCamera). The system property jt.camera.lenses lists
// the cameras the device has ("back,front" when unset; e.g. "front" for a device without a back camera).
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FileCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final String LENSES_PROPERTY = "jt.camera.lenses";

    private static ProcessCameraProvider instance;
    private final Context appContext;
    private final List<FileCamera> cameras = new ArrayList<>();

    private ProcessCameraProvider(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            if (instance != null) instance.unbindAll();
            instance = new ProcessCameraProvider(app);
        }
        final ProcessCameraProvider provider = instance;
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return provider;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return provider;
            }
        };
    }

    public boolean hasCamera(CameraSelector selector) {
        String lenses = System.getProperty(LENSES_PROPERTY, "back,front");
        String lens = selector.getLensFacing() == CameraSelector.LENS_FACING_FRONT ? "front" : "back";
        return Arrays.asList(lenses.replace(" ", "").split(",")).contains(lens);
    }

    /**
     * Neither this nor unbindAll checks the thread, unlike CameraX, which throws
     * IllegalStateException when either is called off the main thread.
     */
    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (!hasCamera(selector)) throw new IllegalArgumentException("No available camera can be found");
        FileCamera camera = new FileCamera(owner, selector, Arrays.asList(useCases));
        cameras.add(camera);
        return camera;
    }

    public synchronized void unbindAll() {
        for (FileCamera camera : cameras) camera.stop();
        cameras.clear();
    }
}
