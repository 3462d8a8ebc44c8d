// Stand-in for CameraX (androidx.camera.core): the live preview use case. While bound and given a
// SurfaceProvider, it hands that provider a SurfaceRequest for the camera's frames.
package androidx.camera.core;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    private SurfaceProvider surfaceProvider;
    private SurfaceRequest request;

    private Preview(int targetAspectRatio) {
        super(targetAspectRatio, 720);
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        sendRequest();
    }

    @Override
    public void onAttach(Camera camera) {
        super.onAttach(camera);
        sendRequest();
    }

    @Override
    public void onDetach() {
        cancelRequest();
        super.onDetach();
    }

    private void sendRequest() {
        cancelRequest();
        if (surfaceProvider != null && getCamera() != null) {
            request = new SurfaceRequest(getCamera(), getAttachedSurfaceResolution());
            // The provider is called at once on the calling thread, while CameraX's one-argument
            // setSurfaceProvider posts the request to the main thread.
            surfaceProvider.onSurfaceRequested(request);
        }
    }

    private void cancelRequest() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    public static final class Builder {
        private int targetAspectRatio = AspectRatio.RATIO_4_3;

        public Builder setTargetAspectRatio(int aspectRatio) {
            targetAspectRatio = aspectRatio;
            return this;
        }

        public Preview build() {
            return new Preview(targetAspectRatio);
        }
    }
}
