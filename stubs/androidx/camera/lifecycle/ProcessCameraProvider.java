// Stand-in for CameraX (androidx.camera.lifecycle): the process-wide camera provider. Binding
// opens the selected lens and attaches the use cases to it until they are unbound or the
// lifecycle owner is destroyed.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) {
            instance = new ProcessCameraProvider();
        }
        return Futures.immediateFuture(instance);
    }

    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, final UseCase... useCases) {
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Cannot bind to a destroyed lifecycle");
        }
        // Attaches at once whatever the owner's state; real CameraX opens the camera only while
        // the owner is STARTED.
        Camera camera = new Camera(cameraSelector.getLensFacing());
        for (UseCase useCase : useCases) {
            // A bound use case moves to the new camera; real CameraX throws IllegalStateException
            // if it is bound to another owner.
            if (bound.contains(useCase)) {
                useCase.onDetach();
            } else {
                bound.add(useCase);
            }
            useCase.onAttach(camera);
        }
        lifecycleOwner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    unbind(useCases);
                }
            }
        });
        return camera;
    }

    public boolean isBound(UseCase useCase) {
        return bound.contains(useCase);
    }

    public void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (bound.remove(useCase)) {
                useCase.onDetach();
            }
        }
    }

    public void unbindAll() {
        for (UseCase useCase : bound) {
            useCase.onDetach();
        }
        bound.clear();
    }
}
