// Stand-in for CameraX (androidx.camera.core): maps a touch on a view of width x height to a
// normalised sensor point, undoing the front lens mirror and the sensor rotation.
package androidx.camera.core;

import android.view.Display;

public class DisplayOrientedMeteringPointFactory {
    private static final float DEFAULT_POINT_SIZE = 0.15f;

    private final Display display;
    private final CameraInfo cameraInfo;
    private final float width;
    private final float height;

    public DisplayOrientedMeteringPointFactory(Display display, CameraInfo cameraInfo, float width, float height) {
        this.display = display;
        this.cameraInfo = cameraInfo;
        this.width = width;
        this.height = height;
    }

    public MeteringPoint createPoint(float x, float y) {
        float nx = x / width;
        float ny = y / height;
        // The front lens preview is mirrored.
        if (cameraInfo.getLensFacing() == CameraSelector.LENS_FACING_FRONT) {
            nx = 1 - nx;
        }
        float t;
        switch (cameraInfo.getSensorRotationDegrees(display.getRotation())) {
            case 90:
                t = nx;
                nx = ny;
                ny = 1 - t;
                break;
            case 180:
                nx = 1 - nx;
                ny = 1 - ny;
                break;
            case 270:
                t = nx;
                nx = 1 - ny;
                ny = t;
                break;
            default:
                break;
        }
        return new MeteringPoint(nx, ny, DEFAULT_POINT_SIZE);
    }
}
