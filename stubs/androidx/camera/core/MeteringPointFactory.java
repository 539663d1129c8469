// Stand-in for CameraX's androidx.camera.core.MeteringPointFactory: gives the points to focus on
// (not kept: the file camera has a fixed focus).
package androidx.camera.core;

public class MeteringPointFactory {
    public MeteringPointFactory() {
    }

    public final MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint();
    }
}
