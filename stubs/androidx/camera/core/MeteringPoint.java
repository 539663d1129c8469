// Stand-in for CameraX's androidx.camera.core.MeteringPoint: a normalised point to focus on.
package androidx.camera.core;

public final class MeteringPoint {
    final float x;
    final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
