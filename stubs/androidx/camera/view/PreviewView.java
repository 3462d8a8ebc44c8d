// Stand-in for CameraX (androidx.camera.view): the view showing a bound Preview. It draws the
// camera's current frame at its own size, mirrored for the front lens as phones show it; getBitmap
// returns that picture, or null while no camera is bound or the view has no size yet.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;

public class PreviewView extends FrameLayout {
    private SurfaceRequest request;

    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
        @Override
        public void onSurfaceRequested(SurfaceRequest surfaceRequest) {
            request = surfaceRequest;
            postInvalidate();
        }
    };

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWillNotDraw(false);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public Bitmap getBitmap() {
        if (request == null || request.isCancelled() || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        // Frames come from the camera on each call, including every onDraw; real PreviewView shows
        // them through a SurfaceView or TextureView, and getBitmap copies the picture on screen.
        Bitmap frame = request.getCamera().captureFrame(getWidth(), getHeight());
        if (request.getCamera().getCameraInfo().getLensFacing() == CameraSelector.LENS_FACING_FRONT) {
            Matrix mirror = new Matrix();
            mirror.setScale(-1, 1);
            frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), mirror, false);
        }
        return frame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap frame = getBitmap();
        if (frame != null) {
            canvas.drawBitmap(frame, 0, 0, null);
        }
    }
}
