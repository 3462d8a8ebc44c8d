// Stand-in for Mobile Vision (com.google.android.gms.vision.face): one detected face, its box
// (top-left position, width, height) and landmarks, in the frame's pixel coordinates.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

import java.util.Collections;
import java.util.List;

public class Face {
    private final int id;
    private final PointF position;
    private final float width;
    private final float height;
    private final List<Landmark> landmarks;

    Face(int id, PointF position, float width, float height, List<Landmark> landmarks) {
        this.id = id;
        this.position = position;
        this.width = width;
        this.height = height;
        this.landmarks = Collections.unmodifiableList(landmarks);
    }

    public int getId() {
        return id;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
