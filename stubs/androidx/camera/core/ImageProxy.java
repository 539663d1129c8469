// Stand-in for CameraX's androidx.camera.core.ImageProxy: one camera frame over a YUV_420_888 android.media.Image.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
