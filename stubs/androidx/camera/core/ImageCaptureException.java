// Stand-in for CameraX (androidx.camera.core): why a picture could not be taken or saved.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    private final int imageCaptureError;

    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
        this.imageCaptureError = imageCaptureError;
    }

    /** One of the ImageCapture.ERROR_* codes. */
    public int getImageCaptureError() {
        return imageCaptureError;
    }
}
