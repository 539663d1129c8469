// Stand-in for CameraX's androidx.camera.core.MeteringPoint: a point to focus on (the file camera
// has a fixed focus, so the point is not kept).
package androidx.camera.core;

public final class MeteringPoint {
    MeteringPoint() {
    }
}
