// Stand-in for CameraX's androidx.camera.core.ImageInfo: a frame's rotation, the degrees it is to be
// turned clockwise to stand upright.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
