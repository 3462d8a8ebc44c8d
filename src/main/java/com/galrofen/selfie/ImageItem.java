/*
 * Holds a bitmap with a title, a selected flag and a file name, each readable and replaceable
 * through its getter and setter. Constructors without the flag start the item unselected.
 */
package com.galrofen.selfie;

import android.graphics.Bitmap;

public class ImageItem {
    private boolean selected;
    private Bitmap image;
    private String title;
    private String filename;

    public ImageItem(Bitmap image, String title) {
        this.image = image;
        this.title = title;
        this.selected = false;
        // An empty string, not null, marks an item created without a file name, so getFilename
        // returns null only if null is passed in or set.
        this.filename = "";
    }

    public ImageItem(Bitmap image, String title, String filename) {
        this.image = image;
        this.title = title;
        this.selected = false;
        this.filename = filename;
    }

    public ImageItem(Bitmap image, String title, boolean selected) {
        this.image = image;
        this.title = title;
        this.selected = selected;
        this.filename = "";
    }

    public ImageItem(Bitmap image, String title, boolean selected, String filename) {
        this.image = image;
        this.title = title;
        this.selected = selected;
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public Bitmap getImage() {
        return image;
    }

    public boolean getSelected() {
        return selected;
    }

    public String getTitle() {
        return title;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
