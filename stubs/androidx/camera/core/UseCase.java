// Stand-in for CameraX's androidx.camera.core.UseCase: the base of what a camera is bound to.
package androidx.camera.core;

public abstract class UseCase {
    /** Called by the bound FileCamera for each frame it delivers. */
    void onFrame(FileCamera.Frame frame) {
    }
}
