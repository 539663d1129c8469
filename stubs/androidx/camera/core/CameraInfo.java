// Stand-in for CameraX's androidx.camera.core.CameraInfo: state, torch state and lens of the file camera.
package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class CameraInfo {
    final MutableLiveData<CameraState> cameraState = new MutableLiveData<>();
    final MutableLiveData<Integer> torchState = new MutableLiveData<>(0);
    private final int lensFacing;

    CameraInfo(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public LiveData<CameraState> getCameraState() {
        return cameraState;
    }

    public LiveData<Integer> getTorchState() {
        return torchState;
    }

    public int getLensFacing() {
        return lensFacing;
    }
}
