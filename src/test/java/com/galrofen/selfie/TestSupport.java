/*
 * Helpers that put the app into a known state before a test asserts on it. profile() and
 * startMain() both call Global.initiate on the Robolectric application before they use Global, so
 * each builds on the application the test runs in. startMain() also grants permissions and stores
 * the main tour flag before the activity is created. jpeg() writes files that decode as real
 * JPEGs, optionally tagged with an EXIF orientation, and find() walks a view tree.
 */
package com.galrofen.selfie;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.exifinterface.media.ExifInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests: permissions, profile folders, real JPEG files and a started camera
 * screen. JPEG writing needs @GraphicsMode(NATIVE) on the test class.
 */
final class TestSupport {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private TestSupport() {
    }

    static void grantPermissions() {
        // Granted on the shadow application, so the app's permission checks succeed without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A fresh Global on the test's application, and the profile folder under its root.
     */
    static File profile(String name) {
        Global.initiate(RuntimeEnvironment.getApplication());
        // The folder is named by the caller and placed under Global's root path; mkdirs leaves an
        // existing folder and its files in place.
        File dir = new File(Global.getInstance(RuntimeEnvironment.getApplication()).getRoot_path(), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * A real JPEG of one colour; exifOrientation 0 leaves out the EXIF orientation tag.
     */
    static File jpeg(File file, int width, int height, int color, int exifOrientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps the decoded pixels close to the colour, though not exactly equal to
            // it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        if (exifOrientation != 0) {
            // The tag goes into the saved file afterwards; values are EXIF orientation codes, so a
            // reader sees the picture turned or flipped.
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return file;
    }

    static File jpeg(File file) throws IOException {
        // Default picture: a 64 by 48 red JPEG without an orientation tag.
        return jpeg(file, 64, 48, Color.RED, 0);
    }

    /**
     * MainActivity started with permissions, its first-run tour already seen.
     */
    static MainActivity startMain() {
        grantPermissions();
        Global.initiate(RuntimeEnvironment.getApplication());
        // commit() writes at once, so the flag is stored before the activity reads its
        // preferences.
        Global.getInstance(RuntimeEnvironment.getApplication()).pref.edit().putBoolean("first_run_main", false).commit();
        // setup() takes the activity through create, start, resume and visible; idling the main
        // looper then runs what they posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Adds root and every view below it that is of the given type to out.
     */
    static <T extends View> List<T> find(View root, Class<T> type, List<T> out) {
        // The root is checked before its children, so matches come depth-first, parent first; out
        // is returned so calls can be chained.
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, out);
            }
        }
        return out;
    }
}
