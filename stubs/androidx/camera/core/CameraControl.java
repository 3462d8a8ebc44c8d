// Stand-in for CameraX (androidx.camera.core): controls of an opened lens. There is no lens to
// move, so focus always settles; the last request is kept so it can be inspected.
package androidx.camera.core;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class CameraControl {
    private FocusMeteringAction lastFocusMeteringAction;

    CameraControl() {
    }

    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        lastFocusMeteringAction = action;
        // The future is already complete when returned and reports success whenever AF points
        // exist, while CameraX completes it only after the camera has finished focusing.
        return Futures.immediateFuture(new FocusMeteringResult(!action.getMeteringPointsAf().isEmpty()));
    }

    /** The action most recently passed to startFocusAndMetering, or null. */
    public FocusMeteringAction getLastFocusMeteringAction() {
        return lastFocusMeteringAction;
    }
}
