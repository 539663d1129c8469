// Stand-in for CameraX's androidx.camera.core.Preview: the preview use case (frames are not drawn here).
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
    }

    private Preview() {
    }

    public int getTargetRotation() {
        return Surface.ROTATION_0;
    }

    /** Nothing is drawn, so the provider is not kept. */
    public void setSurfaceProvider(SurfaceProvider provider) {
    }

    public static final class Builder {
        public Builder setTargetResolution(Size size) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
