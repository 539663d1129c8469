// Stand-in for CameraX's androidx.camera.core.CameraControl: torch and focus of the file camera.
package androidx.camera.core;

import androidx.lifecycle.MutableLiveData;

public final class CameraControl {
    private final MutableLiveData<Integer> torchState;

    CameraControl(MutableLiveData<Integer> torchState) {
        this.torchState = torchState;
    }

    /** Sets the torch state that CameraInfo.getTorchState reports (TorchState.ON = 1, OFF = 0). */
    public void enableTorch(boolean torch) {
        torchState.postValue(torch ? 1 : 0);
    }

    /** A file camera has a fixed focus: the action is accepted and not kept. */
    public void startFocusAndMetering(FocusMeteringAction action) {
        if (action == null) throw new IllegalArgumentException("action");
    }
}
