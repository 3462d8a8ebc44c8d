// Stand-in for CameraX (androidx.camera.core): facts about one lens. Like most phones, the back
// sensor is mounted at 90 degrees and the front sensor at 270 degrees.
package androidx.camera.core;

import android.view.Surface;

public class CameraInfo {
    private final int lensFacing;

    CameraInfo(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public int getLensFacing() {
        return lensFacing;
    }

    public int getSensorRotationDegrees() {
        return getSensorRotationDegrees(Surface.ROTATION_0);
    }

    /**
     * Degrees an image from the sensor must be turned clockwise to be upright for a display at
     * relativeRotation (one of Surface.ROTATION_*).
     */
    public int getSensorRotationDegrees(int relativeRotation) {
        // Fixed sensor angles stand in for the device's reported ones, and a relativeRotation
        // outside 0 to 3 is not rejected here.
        int displayDegrees = relativeRotation * 90;
        if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
            return (270 + displayDegrees) % 360;
        }
        return (90 - displayDegrees + 360) % 360;
    }
}
