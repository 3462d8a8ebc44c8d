// Stand-in for CameraX (androidx.camera.core): outcome of CameraControl.startFocusAndMetering.
package androidx.camera.core;

public final class FocusMeteringResult {
    private final boolean focusSuccessful;

    FocusMeteringResult(boolean focusSuccessful) {
        this.focusSuccessful = focusSuccessful;
    }

    public boolean isFocusSuccessful() {
        return focusSuccessful;
    }
}
