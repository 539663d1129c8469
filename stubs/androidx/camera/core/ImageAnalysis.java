// Stand-in for CameraX's androidx.camera.core.ImageAnalysis: hands the file camera's frames to an
// analyzer. Only the latest frame is kept: frames that come while one is open are dropped.
package androidx.camera.core;

import android.util.Size;
import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    private boolean frameOpen;

    private ImageAnalysis() {
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public synchronized void clearAnalyzer() {
        analyzer = null;
        executor = null;
    }

    @Override
    void onFrame(FileCamera.Frame frame) {
        final Analyzer a;
        final Executor e;
        synchronized (this) {
            if (analyzer == null || frameOpen) return;
            frameOpen = true;
            a = analyzer;
            e = executor;
        }
        final ImageProxy proxy = frame.newProxy(() -> {
            synchronized (ImageAnalysis.this) {
                frameOpen = false;
            }
        });
        try {
            e.execute(() -> a.analyze(proxy));
        } catch (RuntimeException rejected) {
            proxy.close();
        }
    }

    /**
     * Every setter ignores its argument and build() takes no settings, unlike CameraX, where
     * target resolution, target rotation, backpressure strategy and background executor configure
     * the use case.
     */
    public static final class Builder {
        public Builder setTargetResolution(Size size) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setBackgroundExecutor(Executor executor) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
