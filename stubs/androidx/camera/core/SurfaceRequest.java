// Stand-in for CameraX (androidx.camera.core): a bound Preview asking its SurfaceProvider to show
// the camera's frames. The request is cancelled when the Preview is unbound or redirected.
package androidx.camera.core;

import android.util.Size;

public final class SurfaceRequest {
    private final Camera camera;
    private final Size resolution;
    private boolean cancelled;

    SurfaceRequest(Camera camera, Size resolution) {
        this.camera = camera;
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    void cancel() {
        // Only sets a flag; real CameraX also notifies cancellation listeners.
        cancelled = true;
    }
}
