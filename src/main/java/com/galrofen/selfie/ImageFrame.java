/*
 * Pairs a bitmap with a list of points; the constructor and setters store the given list reference
 * itself, so later edits through either reference are shared.
 */
package com.galrofen.selfie;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;

public class ImageFrame {
    private Bitmap image;
    private ArrayList<Point> verts = new ArrayList<Point>();

    public ImageFrame(Bitmap img, ArrayList<Point> verts) {
        this.image = img;
        this.verts = verts;
    }

    public Bitmap getImage() {
        return image;
    }

    public ArrayList<Point> getVerts() {
        return verts;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setVerts(ArrayList<Point> verts) {
        this.verts = verts;
    }


}
