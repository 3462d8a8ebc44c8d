// Stand-in for Mobile Vision (com.google.android.gms.vision.face): there is no face model, so the
// detector reports one face in the middle of every frame, its box half the frame's width and
// height, with landmarks at fixed places in that box.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    public static final int NO_LANDMARKS = 0;
    public static final int ALL_LANDMARKS = 1;
    public static final int NO_CLASSIFICATIONS = 0;
    public static final int ALL_CLASSIFICATIONS = 1;

    /**
     * Landmark type, then x and y as fractions of the face box. The order is the order faces list
     * their landmarks in: eyes, nose base, mouth (bottom, left, right), ears, ear tips, cheeks.
     */
    private static final float[][] LANDMARKS = {
            {Landmark.LEFT_EYE, 0.30f, 0.40f},
            {Landmark.RIGHT_EYE, 0.70f, 0.40f},
            {Landmark.NOSE_BASE, 0.50f, 0.62f},
            {Landmark.BOTTOM_MOUTH, 0.50f, 0.86f},
            {Landmark.LEFT_MOUTH, 0.36f, 0.78f},
            {Landmark.RIGHT_MOUTH, 0.64f, 0.78f},
            {Landmark.LEFT_EAR, 0.04f, 0.50f},
            {Landmark.RIGHT_EAR, 0.96f, 0.50f},
            {Landmark.LEFT_EAR_TIP, 0.02f, 0.32f},
            {Landmark.RIGHT_EAR_TIP, 0.98f, 0.32f},
            {Landmark.LEFT_CHEEK, 0.18f, 0.70f},
            {Landmark.RIGHT_CHEEK, 0.82f, 0.70f},
    };

    private final int landmarkType;
    private final boolean trackingEnabled;
    private int nextId;
    private boolean released;

    private FaceDetector(int landmarkType, boolean trackingEnabled) {
        this.landmarkType = landmarkType;
        this.trackingEnabled = trackingEnabled;
    }

    public boolean isOperational() {
        return true;
    }

    public SparseArray<Face> detect(Frame frame) {
        if (released) {
            throw new IllegalStateException("Detector was released");
        }
        Bitmap bitmap = frame.getBitmap();
        float width = bitmap.getWidth() / 2f;
        float height = bitmap.getHeight() / 2f;
        float left = bitmap.getWidth() / 4f;
        float top = bitmap.getHeight() / 4f;
        List<Landmark> landmarks = new ArrayList<>();
        if (landmarkType == ALL_LANDMARKS) {
            for (float[] l : LANDMARKS) {
                landmarks.add(new Landmark(new PointF(left + l[1] * width, top + l[2] * height), (int) l[0]));
            }
        }
        SparseArray<Face> faces = new SparseArray<>();
        // A tracked face keeps its id from frame to frame; untracked, each detection is new.
        int id = trackingEnabled ? 0 : nextId++;
        Face face = new Face(id, new PointF(left, top), width, height, landmarks);
        faces.append(face.getId(), face);
        return faces;
    }

    public void release() {
        released = true;
    }

    public static class Builder {
        private int landmarkType = NO_LANDMARKS;
        private boolean trackingEnabled = true;

        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            this.trackingEnabled = trackingEnabled;
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            this.landmarkType = landmarkType;
            return this;
        }

        /** Accepted for compatibility: this stand-in computes no classifications. */
        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(landmarkType, trackingEnabled);
        }
    }
}
