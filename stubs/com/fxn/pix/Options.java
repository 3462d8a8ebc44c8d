// Stand-in for the Pix image picker library (com.fxn.pix): settings for Pix.start. It is
// Serializable because it travels to the picker activity inside the Intent.
package com.fxn.pix;

import android.content.pm.ActivityInfo;

import com.fxn.utility.ImageQuality;

import java.io.Serializable;

public class Options implements Serializable {
    private int requestCode = 0;
    private int count = 1;
    private boolean frontfacing = false;
    private ImageQuality imageQuality = ImageQuality.REGULAR;
    private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private String path = "/DCIM/Camera";

    private Options() {
    }

    public static Options init() {
        return new Options();
    }

    public Options setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** Maximum number of images the user may pick. */
    public Options setCount(int count) {
        this.count = Math.max(1, count);
        return this;
    }

    public Options setFrontfacing(boolean frontfacing) {
        this.frontfacing = frontfacing;
        return this;
    }

    public Options setImageQuality(ImageQuality imageQuality) {
        this.imageQuality = imageQuality;
        return this;
    }

    public Options setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
        return this;
    }

    /** Folder below external storage (e.g. "/pix/images") that is searched along with DCIM and Pictures. */
    public Options setPath(String path) {
        this.path = path;
        return this;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getCount() {
        return count;
    }

    public boolean isFrontfacing() {
        return frontfacing;
    }

    public ImageQuality getImageQuality() {
        return imageQuality;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public String getPath() {
        return path;
    }
}
