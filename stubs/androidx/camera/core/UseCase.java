// Stand-in for CameraX (androidx.camera.core): base of Preview and ImageCapture. Binding attaches
// a use case to a Camera and picks its landscape sensor resolution from the target aspect ratio.
package androidx.camera.core;

import android.util.Size;

public abstract class UseCase {
    private final int targetAspectRatio;
    private final int shortSide;
    private Camera camera;
    private Size attachedResolution;

    UseCase(int targetAspectRatio, int shortSide) {
        this.targetAspectRatio = targetAspectRatio;
        this.shortSide = shortSide;
    }

    public Camera getCamera() {
        return camera;
    }

    /** The resolution in use while bound, or null when not bound. */
    public Size getAttachedSurfaceResolution() {
        return attachedResolution;
    }

    /** Called by ProcessCameraProvider when the use case is bound to camera. */
    public void onAttach(Camera camera) {
        this.camera = camera;
        // E.g. short side 1080 at RATIO_16_9 gives 1920x1080; real CameraX picks among sizes the
        // camera supports.
        int longSide = targetAspectRatio == AspectRatio.RATIO_16_9 ? shortSide * 16 / 9 : shortSide * 4 / 3;
        attachedResolution = new Size(longSide, shortSide);
    }

    /** Called by ProcessCameraProvider when the use case is unbound. */
    public void onDetach() {
        camera = null;
        attachedResolution = null;
    }
}
