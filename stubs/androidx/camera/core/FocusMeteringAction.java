// Stand-in for CameraX's androidx.camera.core.FocusMeteringAction: a focus request at one point
// (the point is not kept: the file camera has a fixed focus).
package androidx.camera.core;

public final class FocusMeteringAction {
    private FocusMeteringAction() {
    }

    public static final class Builder {
        public Builder(MeteringPoint point) {
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction();
        }
    }
}
