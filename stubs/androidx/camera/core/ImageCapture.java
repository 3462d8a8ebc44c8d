// Stand-in for CameraX (androidx.camera.core): still capture. takePicture renders the bound
// camera's scene, stores it in sensor orientation as a JPEG and tags the EXIF orientation that
// turns it upright (90 degrees for the back lens, 270 for the front lens in portrait).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Size;
import android.view.Surface;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_CAPTURE_FAILED = 2;
    public static final int ERROR_CAMERA_CLOSED = 3;
    public static final int ERROR_INVALID_CAMERA = 4;

    /**
     * Flash mode and capture mode are only stored and returned, and the picture is drawn the same
     * way for every mode, while in CameraX they decide whether the flash fires and how speed is
     * weighed against quality.
     */
    private final int flashMode;
    private final int captureMode;
    /**
     * Fixed once built: this stub has no setTargetRotation on the built use case, which CameraX
     * offers so the rotation can follow the display after binding.
     */
    private final int targetRotation;

    private ImageCapture(Builder builder) {
        super(builder.targetAspectRatio, 1080);
        flashMode = builder.flashMode;
        captureMode = builder.captureMode;
        targetRotation = builder.targetRotation;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public int getCaptureMode() {
        return captureMode;
    }

    public void takePicture(final OutputFileOptions outputFileOptions, final Executor executor,
                            final OnImageSavedCallback callback) {
        final Camera camera = getCamera();
        final Size size = getAttachedSurfaceResolution();
        if (camera == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null));
                }
            });
            return;
        }
        final int rotation = camera.getCameraInfo().getSensorRotationDegrees(targetRotation);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = outputFileOptions.getFile();
                try {
                    writeJpeg(camera, size, rotation, file);
                } catch (IOException e) {
                    callback.onError(new ImageCaptureException(ERROR_FILE_IO, "Failed to write " + file, e));
                    return;
                }
                callback.onImageSaved(new OutputFileResults(Uri.fromFile(file)));
            }
        });
    }

    private static void writeJpeg(Camera camera, Size size, int rotation, File file) throws IOException {
        boolean sideways = rotation == 90 || rotation == 270;
        int uprightWidth = sideways ? size.getHeight() : size.getWidth();
        int uprightHeight = sideways ? size.getWidth() : size.getHeight();
        Bitmap upright = camera.captureFrame(uprightWidth, uprightHeight);
        Matrix matrix = new Matrix();
        matrix.postRotate(-rotation);
        Bitmap sensor = Bitmap.createBitmap(upright, 0, 0, uprightWidth, uprightHeight, matrix, true);
        OutputStream out = new FileOutputStream(file);
        try {
            if (!sensor.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new IOException("JPEG encoding failed");
            }
        } finally {
            out.close();
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation(rotation)));
        exif.saveAttributes();
    }

    private static int exifOrientation(int rotation) {
        switch (rotation) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileOptions {
        private final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public static final class Builder {
        private int flashMode = FLASH_MODE_OFF;
        private int captureMode = CAPTURE_MODE_MINIMIZE_LATENCY;
        private int targetRotation = Surface.ROTATION_0;
        private int targetAspectRatio = AspectRatio.RATIO_4_3;

        public Builder setFlashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            targetAspectRatio = aspectRatio;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(this);
        }
    }
}
