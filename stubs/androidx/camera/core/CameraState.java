// Stand-in for CameraX's androidx.camera.core.CameraState: the camera's state type.
package androidx.camera.core;

public final class CameraState {
    public enum Type { OPEN, CLOSED }

    private final Type type;

    CameraState(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
