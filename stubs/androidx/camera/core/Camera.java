// Stand-in for CameraX (androidx.camera.core): one opened lens. There is no camera device, so the
// "sensor" is a drawn scene: a vertical gradient with a face-like oval in the middle and a light
// at the top left, so a mirrored picture can be told from an unmirrored one.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Camera is a class with a public constructor here, whereas in CameraX it is an interface whose
 * instances come only from binding use cases to a lifecycle.
 */
public class Camera {
    private final CameraInfo cameraInfo;
    private final CameraControl cameraControl = new CameraControl();

    public Camera(int lensFacing) {
        cameraInfo = new CameraInfo(lensFacing);
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    /**
     * Stand-in only: what the lens sees right now, upright, at the given size. Preview and
     * ImageCapture both take their pictures from here.
     */
    public Bitmap captureFrame(int width, int height) {
        boolean front = cameraInfo.getLensFacing() == CameraSelector.LENS_FACING_FRONT;
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Warm room light towards the front lens, sky and grass for the back lens.
        paint.setShader(new LinearGradient(0, 0, 0, height,
                front ? 0xFFE8C9A0 : 0xFF87B7E8, front ? 0xFF6B4F3A : 0xFF4F7A3A, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        paint.setColor(0xFFFFFFF0);
        canvas.drawCircle(width * 0.12f, height * 0.08f, width * 0.07f, paint);

        float cx = width / 2f;
        float cy = height / 2f;
        float rx = width * 0.22f;
        float ry = Math.min(height * 0.3f, rx * 1.35f);
        paint.setColor(0xFFF1C27D);
        canvas.drawOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), paint);
        paint.setColor(0xFF3B2A1E);
        float eye = Math.max(1f, rx * 0.12f);
        canvas.drawCircle(cx - rx * 0.4f, cy - ry * 0.2f, eye, paint);
        canvas.drawCircle(cx + rx * 0.4f, cy - ry * 0.2f, eye, paint);
        canvas.drawRect(cx - rx * 0.35f, cy + ry * 0.45f, cx + rx * 0.35f, cy + ry * 0.45f + eye, paint);
        return frame;
    }
}
