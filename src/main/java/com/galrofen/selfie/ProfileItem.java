/*
 * Holds one list entry: its thumbnail bitmap, display title and optional backing file, all
 * changeable through setters.
 */
package com.galrofen.selfie;

import android.graphics.Bitmap;

import java.io.File;

public class ProfileItem {

    private File file;
    private Bitmap image;
    private String title;

    /**
     * Leaves the file null, so callers of getFile must expect null for items built this way.
     */
    public ProfileItem(Bitmap image, String title) {
        super();
        this.image = image;
        this.title = title;
    }

    public ProfileItem(File file, Bitmap image, String title) {
        super();
        this.image = image;
        this.title = title;
        this.file = file;
    }

    /**
     * Uses an empty title rather than null.
     */
    public ProfileItem(File file, Bitmap image) {
        super();
        this.image = image;
        this.title = "";
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
