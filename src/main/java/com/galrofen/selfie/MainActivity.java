/*
 * Runs the camera screen of a daily selfie app. It binds a CameraX preview and still capture to
 * the activity lifecycle, saves each photo either from the capture pipeline or from a grab of the
 * preview, and then opens DetailActivity with the saved file's path. onCreate requests the storage
 * and camera permissions and, once both are held, builds the screen through loadInterface, which
 * reads the stored profile, sets up the face overlay, starts the camera and wires the buttons, the
 * boom menu, ads and purchase checks. A gesture detector turns double taps into camera swaps, taps
 * into tap-to-focus and long presses into a frame-adjust mode. In that mode, drag, pinch and
 * three-finger rotate edit a Matrix that is saved to preferences under nine keys. Settings and
 * shared flags live in the object returned by Global.getInstance and its SharedPreferences,
 * reached through the static instance field, so onCreate must assign that field before anything
 * else runs.
 */
package com.galrofen.selfie;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.DisplayOrientedMeteringPointFactory;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.fridayof1995.tabanimation.SnapTabLayout;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.iammert.library.cameravideobuttonlib.CameraVideoButton;
import com.nightonke.boommenu.BoomButtons.BoomButtonBuilder;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.SimpleCircleButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.ButtonEnum;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;
import com.shashank.sony.fancygifdialoglib.FancyGifDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.listener.AnimationListener;

import org.jetbrains.annotations.NotNull;

/**
 * The type Main activity.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate. The static set_profile_index methods and most instance methods read
     * instance.context through it, so they only work once onCreate has run.
     */
    public static MainActivity instance;
    public FloatingActionButton accept;
    public FloatingActionButton cam_swap;
    public CameraVideoButton cbutton;
    /**
     * Face overlay view. This class sets its matrix, frameMode, lastSelfie and opacity fields
     * directly, and its touch listener is swapped between the gesture handler and the frame-adjust
     * handler.
     */
    public FaceOver fo;
    public FloatingActionButton gallery;
    public FloatingActionButton settings;
    public FloatingActionButton timer;
    /**
     * Set from the display size in onResume and in Set_last_face. Set_last_face divides the last
     * selfie's width by it to pick a sample size.
     */
    public int screen_width = 0;
    public int screen_height = 0;
    /**
     * The Profile text.
     */
    public TextView profile_text = null;
    /**
     * Profile name shown in profile_text. It holds the R.string.main_activity_profilename
     * placeholder whenever no profile name could be read, and is_first_profile compares against
     * that placeholder.
     */
    public String p_name = "";
    public SnapTabLayout tabLayout = null;
    /**
     * The Matrix.
     */
    private final Matrix matrix = new Matrix();
    /**
     * The Saved matrix.
     */
    private final Matrix savedMatrix = new Matrix();
    // We can be in one of these 3 states
    private final int NONE = 0;
    /**
     * DRAG and ZOOM, with NONE above, are the only values mode takes while the face frame is being
     * adjusted.
     */
    private final int DRAG = 1;
    private final int ZOOM = 2;
    /**
     * CameraX preview surface. It also sizes the tap-to-focus metering points and supplies the
     * bitmap in screenshot mode.
     */
    PreviewView previewView;
    /**
     * Rebuilt on every bindUseCases call, so a camera swap replaces it. captureImageKit uses
     * whichever instance is current.
     */
    ImageCapture imageCapture;
    Camera camera;
    CameraSelector cameraSelector;
    Preview preview;
    /**
     * Stays null until the first asynchronous bind completes. onDown checks it before starting
     * focus and metering.
     */
    CameraControl cameraControl;
    private Context context = null;

    /**
     * The Last event.
     */
    private float[] lastEvent = null;
    /**
     * The Start.
     */
    private final PointF start = new PointF();
    /**
     * The Mid.
     */
    private final PointF mid = new PointF();
    /**
     * Distance between the first two fingers when the second one went down. The zoom scale is the
     * current distance divided by this value.
     */
    private float oldDist = 1f;
    /**
     * Angle in degrees between pointers 0 and 1, taken at pointer-down. Rotation during a move is
     * the new angle minus this one.
     */
    private float startRotation = 0.0f;
    /**
     * The New rot.
     */
    private float newRot = 0.0f;
    /**
     * Created once by addbmb and null until then; updateButtons checks for null before styling it.
     */
    private BoomMenuButton bmb;
    /**
     * The Permissions.
     */
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };
    /**
     * Loaded in onCreate only on the path where permissions are already held, and before
     * loadInterface, because setFaceFrame attaches a listener to it and dothelongpress starts it
     * on the overlay.
     */
    Animation rippleAnimation = null;
    /**
     * A single background thread receives the ImageCapture callbacks, so saves finish in the order
     * they were requested. UI work from those callbacks must be posted back to the main looper.
     * onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * NONE outside a gesture. ACTION_DOWN sets DRAG, a second finger more than 10 px away sets
     * ZOOM, and any finger lifting resets it to NONE.
     */
    private int mode = NONE;

    /**
     * One detector serves both the face overlay's touch listener and the activity's own
     * onTouchEvent, so gestures behave the same on and off the overlay.
     */
    final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d("OnDoubleTapListener", "onDoubleTap");
            // A double tap anywhere the detector sees it toggles between the front and back lens,
            // the same as the swap button.
            swapCamera();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            try {
                final float x = e.getX();
                final float y = e.getY();

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                final Display display = wm.getDefaultDisplay();

                // The factory maps view coordinates into the camera's sensor space using the
                // display rotation and the preview's current size. The action requests autofocus
                // only and cancels itself after 5 seconds. Any failure here, such as camera still
                // being null before the first bind, is only logged.
                final MeteringPoint point = new DisplayOrientedMeteringPointFactory(display, camera.getCameraInfo(), previewView.getWidth(), previewView.getHeight()).createPoint(x, y);
                final FocusMeteringAction action = new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF).setAutoCancelDuration(5, TimeUnit.SECONDS).build();

                if (cameraControl != null) {
                    Log.d("camerax", "Focus on tap succeeded");
                    cameraControl.startFocusAndMetering(action);
                } else {
                    Log.d("camerax", "Focus on tap failed since cameraControl is null");
                }
            } catch (Exception e1) {
                Log.d("camerax", "Focus on tap failed: " + e1.getMessage());
            }
            // Returning true for the down event makes the overlay listener claim the touch stream,
            // so the later events a double tap or long press needs keep arriving.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            // Adjust mode opens only when the overlay is visible and in Frame mode. The single &
            // evaluates both operands, which gives the same result for booleans.
            if (fo.frameMode == FaceOver.Frame_Mode.Frame & (fo.getVisibility() == View.VISIBLE)) {
                dothelongpress();
            }
        }
    });

    /**
     * Installed on the overlay by acceptFrame when adjust mode ends, restoring plain gesture
     * handling.
     */
    private boolean handleGestureTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * The index passed by the boom button is not used. The Play review request completes
     * asynchronously, and launchReviewFlow then decides whether the dialog can be shown.
     */
    private void requestReview(int index) {
        Log.i("review", "in review dialogue showing");
        ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            launchReviewFlow(manager, task);
        });
    }

    /**
     * Shows an ad through Global first, then opens the profiles screen without the "activity"
     * extra that the profile-text route adds.
     */
    private void openProfiles(int index) {
        Global.getInstance(instance.context).showAd();
        Intent intent = new Intent(MainActivity.this, ProfilesActivity.class);
        startActivity(intent);
    }

    /**
     * Purchase handling is delegated to OrderManager with both the context and this activity.
     */
    private void openOrders(int index) {
        OrderManager orderManager = new OrderManager();
        orderManager.startOrder(context, MainActivity.this);
    }

    /**
     * Settings from the boom menu need a profile. While is_first_profile is true, the user gets
     * the create-profile dialog instead.
     */
    private void openPreferencesOrPrompt(int index) {
        if (is_first_profile()) {
            prompt_new_profile();
        } else {
            Global.getInstance(instance.context).showAd();
            Intent ii = new Intent(context, PreferencesActivity.class);
            startActivity(ii);
        }
    }

    /**
     * Fires profile_text's click listener, openProfilesFromText, so the dialog's positive button
     * ends up on ProfilesActivity.
     */
    private void clickProfileText() {
        profile_text.performClick();
    }

    private boolean handleFaceFrameTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * The early return makes repeated calls add no second menu. The button is pinned to the bottom
     * end of the root CoordinatorLayout, with margins given in pixels.
     */
    private void addbmb() {
        if (bmb != null) {
            return;
        }
        View cl = findViewById(R.id.main_activity);
        bmb = new BoomMenuButton(context);
        final CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        lp.rightMargin = 16;
        lp.bottomMargin = 16;
        bmb.setLayoutParams(lp);
        ((CoordinatorLayout) cl).addView(bmb);
    }

    /**
     * Calculate in sample size int.
     *
     * @param options   the options
     * @param reqWidth  the req width
     * @param reqHeight the req height
     * @return the int
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Finds the largest power of two that keeps both halved dimensions at or above the
        // request. For a 4000x3000 image and a 1000x750 request, the halves are 2000x1500: 1
        // becomes 2, 2 becomes 4, and 4 stops because 1500/4 is below 750. The result is 4, which
        // decodes to 1000x750. An image no larger than the request in both dimensions gets 1.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decode sampled bitmap from file bitmap.
     *
     * @param path      the path
     * @param reqWidth  the req width
     * @param reqHeight the req height
     * @return the bitmap
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this pass fills outWidth and outHeight without allocating
        // pixels, and decodeFile returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The second pass decodes at the computed sample size. It returns null if the file cannot
        // be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns null until onCreate has assigned instance.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Every move rebuilds the matrix from savedMatrix, a snapshot taken when the gesture or zoom
     * began, so deltas measure from that start and do not compound. Every event, down and up
     * included, pushes the matrix to the overlay and saves it.
     */
    private boolean handleFrameAdjustTouch(View v, MotionEvent event) {
        FaceOver view = (FaceOver) v;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Snapshot of the current frame position; drag offsets are applied to this copy.
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                lastEvent = null;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // A second finger that lands within 10 px of the first does not switch to ZOOM.
                // Mode stays DRAG, which follows pointer 0 only.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }

                // Filled only so a non-null lastEvent marks that a multi-touch gesture started;
                // rotation checks it before applying.
                lastEvent = new float[4];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);
                startRotation = rotation(event);
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture. A remaining finger does not resume dragging
            // until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                lastEvent = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    // Offset from the touch-down point. A down at (100,200) and a move to
                    // (130,180) translate the saved matrix by (30,-20).
                    float tx = event.getX() - start.x;
                    float ty = event.getY() - start.y;
                    matrix.postTranslate(tx, ty);
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // Example: fingers 200 px apart at pointer-down and 300 px apart now give
                        // a 1.5 scale about the midpoint saved at pointer-down.
                        float scale = newDist / oldDist;
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }

                    // Rotation is applied only while exactly three pointers are down, and the
                    // angle is still measured between pointers 0 and 1.
                    if (lastEvent != null && event.getPointerCount() == 3) {
                        newRot = rotation(event);
                        float r = newRot - startRotation;
                        float[] values = new float[9];
                        matrix.getValues(values);
                        // The pivot is the frame's translation plus half the view size times
                        // values[0], the x scale entry. For example, tx 300, ty 330, sx 0.5 and a
                        // 1080x1920 view give (570,810). Once a rotation is in the matrix, that
                        // entry holds scale times cosine rather than the scale alone.
                        float tx = values[2];
                        float ty = values[5];
                        float sx = values[0];
                        float xc = (view.getWidth() / 2f) * sx;
                        float yc = (view.getHeight() / 2f) * sx;
                        matrix.postRotate(r, tx + xc, ty + yc);
                    }
                }
                break;
        }

        // Hands the overlay a reference to this same Matrix object, and invalidate makes it redraw
        // with the new transform.
        fo.matrix = matrix;
        fo.invalidate();
        // Runs on every touch event and writes nine preference values, each with its own apply.
        save_frame_matrix();
        return true;

    }

    /**
     * Key order ffm_1 to ffm_9 follows Matrix.getValues order: scale and skew for x, translate x,
     * skew and scale for y, translate y, then the three perspective entries. The literal defaults
     * apply until save_frame_matrix first runs.
     */
    private void load_frame_matrix() {
        float[] values = new float[]{
                Global.getInstance(instance.context).pref.getFloat("ffm_1", 0.6767225f),
                Global.getInstance(instance.context).pref.getFloat("ffm_2", 0.0f),
                Global.getInstance(instance.context).pref.getFloat("ffm_3", 304.90204f),
                Global.getInstance(instance.context).pref.getFloat("ffm_4", 0.0f),
                Global.getInstance(instance.context).pref.getFloat("ffm_5", 0.6767225f),
                Global.getInstance(instance.context).pref.getFloat("ffm_6", 337.41565f),
                Global.getInstance(instance.context).pref.getFloat("ffm_7", 0.0f),
                Global.getInstance(instance.context).pref.getFloat("ffm_8", 0.0f),
                Global.getInstance(instance.context).pref.getFloat("ffm_9", 1.0f)
        };
        matrix.setValues(values);
    }

    /**
     * The "activity" extra set to "main" tells ProfilesActivity it was opened from this screen.
     */
    private void openProfilesFromText(View v) {
        Intent ii = new Intent(MainActivity.this, ProfilesActivity.class);
        ii.putExtra("activity", "main");
        startActivity(ii);
    }

    /**
     * Mid point.
     *
     * @param point the point
     * @param event the event
     */
    private void midPoint(PointF point, MotionEvent event) {
        // Midpoint of pointers 0 and 1. Fingers at (100,300) and (300,500) give (200,400), the
        // pivot used for zooming.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Like the capture button, the gallery needs a profile; otherwise the create-profile dialog
     * opens.
     */
    private void openGallery(View view) {
        if (is_first_profile()) {
            prompt_new_profile();
        } else {
            Global.getInstance(instance.context).showAd();
            Intent intent = new Intent(MainActivity.this, SelfiesActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Unlike the boom-menu settings entry, this route has no profile check. Its button is hidden
     * in loadInterface.
     */
    private void openSettings(View view) {
        Global.getInstance(instance.context).showAd();
        Intent ii = new Intent(context, PreferencesActivity.class);
        startActivity(ii);
    }

    /**
     * Rotation.
     *
     * @param event the event
     * @return the float
     */
//Calculate the degree to be rotated by.
    private float rotation(MotionEvent event) {
        // atan2 gives the angle of the vector from pointer 1 to pointer 0, from -180 to 180
        // degrees. Pointer 0 at (200,100) and pointer 1 at (100,100) give 0; pointer 0 at
        // (100,200) over (100,100) gives 90.
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    private void onCamSwapClick(View view) {
        swapCamera();
    }

    /**
     * Writes the nine entries in the same key order that load_frame_matrix reads, so a saved frame
     * is restored exactly on the next setFaceFrame.
     */
    private void save_frame_matrix() {

        float[] values = new float[9];
        matrix.getValues(values);

        Global.getInstance(instance.context).pref.edit().putFloat("ffm_1", values[0]).apply();
        Global.getInstance(instance.context).pref.edit().putFloat("ffm_2", values[1]).apply();
        Global.getInstance(instance.context).pref.edit().putFloat("ffm_3", values[2]).apply();
        Global.getInstance(instance.context).pref.edit().putFloat("ffm_4", values[3]).apply();
        Global.getInstance(instance.context).pref.edit().putFloat("ffm_5", values[4]).apply();
        Global.getInstance(instance.context).pref.edit().putFloat("ffm_6", values[5]).apply();
        Global.getInstance(instance.context).pref.edit().putFloat("ffm_7", values[6]).apply();
        Global.getInstance(instance.context).pref.edit().putFloat("ffm_8", values[7]).apply();
        Global.getInstance(instance.context).pref.edit().putFloat("ffm_9", values[8]).apply();

    }

    /**
     * Splits Global's total_millis by the stored reminder frequency; for example, "2" halves it
     * into reminder_millis. The reminder alarm is scheduled only when isMyServiceRunning reports
     * it is not already running, using the stored time of day or the literal default.
     */
    private void setAlarmService() {
        String f = Global.getInstance(instance.context).pref.getString("reminder_frequency", "1");
        Objects.requireNonNull(f);
        int frequency = Integer.valueOf(f);
        Global.getInstance(instance.context).reminder_millis = Global.getInstance(instance.context).total_millis / frequency;
        boolean running = Global.getInstance(instance.context).isMyServiceRunning(context, AlarmReceiver.class);
        Log.i("AlarmService", "service running status: " + running);
        if (!running) {
            Log.i("AlarmService", "service is not running to starting it...");
            long time_of_day = Global.getInstance(instance.context).pref.getLong("timeofday", Long.parseLong("1476295200000"));
            AlarmReceiver.setAlarm(time_of_day, context);
        }

    }

    /**
     * The animation listener has empty callbacks. The overlay gets the gesture listener and the
     * saved matrix first. Visibility and mode change only when the face frame switch is on: style
     * "Frame" shows the outline, and any other style shows the last selfie loaded by
     * Set_last_face.
     */
    private void setFaceFrame() {
        rippleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fo = findViewById(R.id.faceframe);
        fo.setOnTouchListener((v, event) -> handleFaceFrameTouch(v, event));
        load_frame_matrix();
        fo.matrix = matrix;
        fo.invalidate();
        if (Global.getInstance(instance.context).pref.getBoolean("face_frame_switch", false)) {
            Objects.requireNonNull(Global.getInstance(instance.context).pref.getString("face_frame_style", "Frame"));
            if ((Global.getInstance(instance.context).pref.getString("face_frame_style", "Frame")).equals("Frame")) {
                fo.setVisibility(View.VISIBLE);
                fo.frameMode = FaceOver.Frame_Mode.Frame;
            } else {
                fo.setVisibility(View.VISIBLE);
                fo.frameMode = FaceOver.Frame_Mode.LastSelfie;
                Set_last_face(context);
            }
        }
    }

    /**
     * Set profile index.
     *
     * @param i the
     */
    public static void set_profile_index(int i) {
        // Stores the index in preferences and mirrors it into Global with no range check.
        // loadInterface uses this to reset an index past the end of the list.
        SharedPreferences.Editor editor;
        editor = Global.getInstance(instance.context).pref.edit();
        editor.putInt("profile_index", i);
        editor.apply();
        Global.getInstance(instance.context).profile_index = i;
    }

    /**
     * Set profile index.
     *
     * @param name the name
     */
    public static void set_profile_index(String name) {
        // Linear search for a profile whose directory name equals name; the first match wins when
        // names repeat. No match, an empty list or any exception during the search stores 0.
        SharedPreferences.Editor editor;
        editor = Global.getInstance(instance.context).pref.edit();
        int profile_index = 0;
        try {
            if (Global.getInstance(instance.context).getprofiles().size() > 0) {
                for (int i = 0; i < Global.getInstance(instance.context).getprofiles().size(); i++) {
                    if (Global.getInstance(instance.context).getprofiles().get(i).getFile().getName().equals(name)) {
                        profile_index = i;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        editor.putInt("profile_index", profile_index);
        editor.apply();
        Global.getInstance(instance.context).profile_index = profile_index;

    }

    /**
     * Five showcases run in sequence: capture button, gallery, camera swap, timer, then the boom
     * menu. Each one is built inside the previous one's onExitAnimationEnd, so only one is on
     * screen at a time.
     */
    private void showGuides() {
        new FancyShowCaseView.Builder(MainActivity.this)
                .focusOn(cbutton)
                .title("Welcome to Selfie A Day\n\n\n\nTake a shot here\n\n\n*You can also capture with volume down key*")
                .enableAutoTextPosition()
                .animationListener(new AnimationListener() {
                    @Override
                    public void onEnterAnimationEnd() {

                    }

                    @Override
                    public void onExitAnimationEnd() {
                        new FancyShowCaseView.Builder(MainActivity.this)
                                .focusOn(gallery)
                                .title("Your photos and videos will be here\n\nYou can back-up your photos \n\nand make videos here")
                                .enableAutoTextPosition()
                                .animationListener(new AnimationListener() {
                                    @Override
                                    public void onEnterAnimationEnd() {

                                    }


                                    @Override
                                    public void onExitAnimationEnd() {
                                        // Third step, shown after the gallery step closes: the
                                        // camera swap button and the double-tap alternative.
                                        new FancyShowCaseView.Builder(MainActivity.this)
                                                .focusOn(cam_swap)
                                                .title("Swap front/back camera here\n\n\n or \n\n\nusing a double tap on the screen")
                                                .enableAutoTextPosition()
                                                .animationListener(new AnimationListener() {
                                                    @Override
                                                    public void onEnterAnimationEnd() {

                                                    }

                                                    @Override
                                                    public void onExitAnimationEnd() {
                                                        // Fourth step: the timer button, which cycleTimer
                                                        // steps through 0, 3 and 10 seconds.
                                                        new FancyShowCaseView.Builder(MainActivity.this)
                                                                .focusOn(timer)
                                                                .title("You can set a timer here")
                                                                .enableAutoTextPosition()
                                                                .animationListener(new AnimationListener() {
                                                                    @Override
                                                                    public void onEnterAnimationEnd() {

                                                                    }

                                                                    @Override
                                                                    public void onExitAnimationEnd() {
                                                                        // Last step: it focuses on the boom menu and lists
                                                                        // its four entries in the order populatebmb adds
                                                                        // them.
                                                                        new FancyShowCaseView.Builder(MainActivity.this)
                                                                                .focusOn(bmb)
                                                                                .title("And you have more options here:\n\n\n1.Profiles\n2.Rate/Review\n3.Subscription\n4.Settings\n\n\n If your camera is not working properly, check the camera settings in the settings menu.")
                                                                                .enableAutoTextPosition()
                                                                                .animationListener(new AnimationListener() {
                                                                                    @Override
                                                                                    public void onEnterAnimationEnd() {

                                                                                    }

                                                                                    @Override
                                                                                    public void onExitAnimationEnd() {

                                                                                    }
                                                                                }).build().show();

                                                                    }
                                                                }).build().show();

                                                    }
                                                }).build().show();

                                    }

                                }).build().show();
                    }

                }).build().show();


    }

    /**
     * Euclidean distance between pointers 0 and 1; fingers at (0,0) and (30,40) give 50.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Cycles the shared timer value 0 to 3 to 10 and back to 0, swapping the button icon to match.
     * A value outside these three leaves both unchanged.
     */
    private void cycleTimer(View view) {
        FloatingActionButton fabbutton = findViewById(R.id.timer);
        switch (Global.getInstance(instance.context).timer_text) {
            case "0":
                Global.getInstance(instance.context).timer_text = "3";
                fabbutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_timer_3_white_48dp, null));
                break;
            case "3":
                Global.getInstance(instance.context).timer_text = "10";
                fabbutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_timer_10_white_48dp, null));
                break;
            case "10":
                Global.getInstance(instance.context).timer_text = "0";
                fabbutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_timer_off_white_48dp, null));
                break;
        }

    }

    /**
     * Leaves adjust mode: it hides accept, restores the hidden controls and boom menu, and
     * switches the overlay back to gesture handling so further drags no longer move the frame.
     */
    private void acceptFrame(View view) {
        accept.hide();
        gallery.show();
        cam_swap.show();
        timer.show();
        bmb.setVisibility(View.VISIBLE);
        fo.setOnTouchListener(null);
        fo.setOnTouchListener((view1, event) -> handleGestureTouch(view1, event));
        cbutton.setVisibility(View.VISIBLE);
    }

    /**
     * The Play review API does not report whether the user actually reviewed, so completion of the
     * flow is only logged. A failed request just logs and moves on.
     */
    private void launchReviewFlow(ReviewManager manager, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            // We got the ReviewInfo object
            ReviewInfo reviewInfo = task.getResult();
            Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(task1 -> {
                Log.i("review", "review dialogue shown");
            });
        } else {
            // There was some problem, continue regardless of the result.
            Log.i("review", "review dialogue not shown properly");
        }
    }

    /**
     * Capture image.
     */
    public void CaptureImage() {
        // The timer value is Global's string, so a value that is not a number makes parseInt throw
        // before anything is captured.
        TextView timertext = findViewById(R.id.timer_text);
        int t = Integer.parseInt(Global.getInstance(instance.context).timer_text);
        Log.i("CameraX", Global.getInstance(instance.context).camAPI);

        if (!Global.getInstance(instance.context).timer_text.equals("0")) {
            // The countdown length is the timer value in seconds; for example, "3" gives 3000 ms,
            // ticking every 100 ms.
            new CountDownTimer(t * 1000, 100) {
                public void onFinish() {
                    try {
                        // If capture throws, the exception is swallowed and the countdown text is
                        // left showing.
                        captureImageKit();
                        timertext.setText("");
                    } catch (Exception ignored) {
                    }
                }

                public void onTick(long millisUntilFinished) {
                    System.out.println(millisUntilFinished);
                    DecimalFormat formatter = new DecimalFormat();
                    formatter.setDecimalSeparatorAlwaysShown(false);
                    double seconds_left;
                    // Rounds the remaining time up to whole seconds. At 2450 ms, ceil(2.45) is 3,
                    // and the formatter prints "3" with no decimal point.
                    seconds_left = (Math.ceil(millisUntilFinished / (float) 1000));
                    timertext.setText(formatter.format(seconds_left));
                }
            }.start();

        } else {
            try {
                // With no timer, capture happens at once, and a failure is only logged.
                captureImageKit();
            } catch (Exception e) {
                Log.i("camera_api", "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Set last face.
     *
     * @param ctx the ctx
     */
    public void Set_last_face(Context ctx) {
        // Runs when the face frame switch is on or when the style is "Selfie". Within the profile
        // folder, the image files are sorted by path and the last one is used if it ends in .jpg.
        // Any exception leaves lastSelfie as it was.
        if (Global.getInstance(instance.context).pref.getBoolean("face_frame_switch", false) || (Global.getInstance(instance.context).pref.getString("face_frame_style", "Frame")).equals("Selfie")) {
            File profile_path = Global.getInstance(instance.context).getcurrentprofilepath();
            try {
                if (profile_path.isDirectory()) {
                    File[] images = Global.getInstance(instance.context).getimagefiles();
                    Objects.requireNonNull(images);
                    if (images.length > 0) {
                        Arrays.sort(images);
                        String imgpath = images[images.length - 1].getAbsolutePath();
                        if (imgpath.toLowerCase().endsWith(".jpg")) {
                            Display display = ((Activity) ctx).getWindowManager().getDefaultDisplay();
                            Point screenSize = new Point();
                            display.getSize(screenSize);
                            // Refreshes screen_width from the given activity's display, because
                            // this can run before onResume has set it.
                            screen_width = screenSize.x;

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 0;

                            // The first decode has no bounds-only flag, so it decodes the whole
                            // image just to read its width. The ratio is then rounded up: a 3000
                            // px wide selfie on a 1080 px screen gives ceil(2.78) = 3.
                            options.inSampleSize = (int) Math.ceil(BitmapFactory.decodeFile(imgpath, options).getWidth() / (float) screen_width);

                            fo.lastSelfie = BitmapFactory.decodeFile(imgpath, options);
                        }
                    }
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Two save paths share the same finish: screenshot mode grabs the preview synchronously, while
     * the CameraX path writes a temp file and post-processes it in a callback. Both add the file
     * to the gallery when enabled, open DetailActivity and set took_selfie.
     */
    public void captureImageKit() {
        Log.i("camerax", "in image capture");
        // The capture button stays disabled until the photo is saved; both save paths enable it
        // again at their end, and so does a failed capture.
        this.cbutton.setEnabled(false);

        // screenshot_switch chooses saving the on-screen preview instead of a full-resolution
        // capture.
        boolean screenshot_mode = Global.getInstance(instance.context).pref.getBoolean("screenshot_switch", false);
        if (screenshot_mode) {
            this.saveScreenshot(Global.getInstance(instance.context).getOutputMediaFile());
        } else {
            Toast toast = Toast.makeText(this, "Saving photo, stand still...", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            File f = Global.getInstance(instance.context).getOutputMediaFile();
            // Capture goes to a sibling file with "_temp" before every ".jpg"; for example,
            // selfie.jpg becomes selfie_temp.jpg. The final name is written only after rotation
            // and mirroring.
            File temp = new File(f.getAbsolutePath().replace(".jpg", "_temp.jpg"));
            ImageCapture.OutputFileOptions outputFileOptions =
                    new ImageCapture.OutputFileOptions.Builder(temp).build();
            // Callbacks arrive on the single-thread executor. Toasts, the button state and the
            // activity launch are all posted to the main looper.
            imageCapture.takePicture(outputFileOptions, executor, new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onError(@NonNull ImageCaptureException error) {
                    error.printStackTrace();
                    // The failure path only reports the error and re-enables the button; no file
                    // is written to f.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(instance.context, "Could not take the photo: " + error.getMessage(), Toast.LENGTH_LONG).show();
                        cbutton.setEnabled(true);
                    });
                }

                @Override
                public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // fix image before updating gallery
                                ExifInterface exif = new ExifInterface(temp.getAbsolutePath());
                                String inuse = Global.getInstance(instance.context).pref.getString("camera_inuse", "Front");
                                boolean doFlip = Global.getInstance(instance.context).pref.getBoolean("image_flip_switch", true);
                                Log.d("camerax", "rotation degree for image is: " + exif.getRotationDegrees() + " deg");
                                Bitmap bmp = BitmapFactory.decodeFile(temp.getAbsolutePath());
                                Log.i("camerax", "camerax image size: " + bmp.getWidth() + "x" + bmp.getHeight());
                                Matrix matrix = new Matrix();
                                // Example: a front-camera shot with EXIF rotation 270 and flipping
                                // on is rotated 270 degrees, then mirrored horizontally.
                                // createBitmap with filtering moves the transformed image back to
                                // the origin.
                                matrix.postRotate(exif.getRotationDegrees());
                                // Mirroring applies only to the front lens, and only when
                                // image_flip_switch is on; it defaults to on.
                                if (inuse.equals("Front") & doFlip) {
                                    matrix.postScale(-1, 1, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
                                }
                                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                                try (FileOutputStream fout = new FileOutputStream(f)) {
                                    // The processed image is written at JPEG quality 100 to the
                                    // final path, and try-with-resources closes the stream before
                                    // the temp file is deleted.
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                                }
                                temp.delete();

                                //show camerax image in gallery
                                if (Global.getInstance(instance.context).pref.getBoolean("gallery_show", true)) {
                                    Global.getInstance(instance.context).galleryAddPic(instance.context, f);
                                }
                                Log.i("camerax", "Image saved success");
                                // DetailActivity receives the saved file's absolute path under the
                                // "title" extra.
                                Intent intent = new Intent(instance.context, DetailActivity.class);
                                intent.putExtra("title", f.getAbsolutePath());
                                instance.context.startActivity(intent);
                                Global.getInstance(instance.context).took_selfie = true;
                                cbutton.setEnabled(true);
                                try {
                                    // Restores full scale and alpha over one second; a failure of
                                    // the animation is only logged.
                                    cbutton.animate()
                                            .scaleX(1)
                                            .scaleY(1)
                                            .setDuration(1000)
                                            .alpha(1)
                                            .start();
                                } catch (Exception e) {
                                    Log.i("CameraX", "Error: " + e.getMessage());
                                }
                            } catch (IOException e) {
                                // An EXIF read or file write error re-enables the button; the temp
                                // file is left in place.
                                Log.e("camerax", "Tried to fix image rotation but could not continue: " + e.getMessage());
                                cbutton.setEnabled(true);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both volume keys are consumed on press and release, so the system volume never changes
        // here. Capture happens only on a release that comes within the long-press timeout; longer
        // holds are only logged.
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_UP) {
                    if (event.getEventTime() - event.getDownTime() > ViewConfiguration.getLongPressTimeout()) {
                        // Long press
                        Log.d("volume", "up long");
                    } else {
                        // Short press
                        Log.d("volume", "up");
                        CaptureImage();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_UP) {
                    if (event.getEventTime() - event.getDownTime() > ViewConfiguration.getLongPressTimeout()) {
                        // Long press
                        Log.d("volume", "down long");
                    } else {
                        // Short press
                        Log.d("volume", "down");
                        CaptureImage();
                    }
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }

    }

    /**
     * Dothelongpress boolean.
     *
     * @return the boolean
     */
    public boolean dothelongpress() {
        // Only Frame mode enters adjustment. It shows a hint, plays the ripple, hides every
        // control except accept, and routes overlay touches to handleFrameAdjustTouch until
        // acceptFrame runs. The return value is always true.
        System.out.println("frame mode is " + fo.frameMode);
        if (fo.frameMode == FaceOver.Frame_Mode.Frame) {
            Toast.makeText(context, "Adjust the face frame and click ok", Toast.LENGTH_SHORT).show();
            fo.startAnimation(rippleAnimation);
            gallery.hide();
            cam_swap.hide();
            bmb.setVisibility(View.INVISIBLE);
            timer.hide();
            cbutton.setVisibility(View.INVISIBLE);
            accept.show();
            fo.setOnTouchListener((view, event) -> handleFrameAdjustTouch(view, event));
        }
        return true;
    }

    /**
     * Has permissions boolean.
     *
     * @param context     the context
     * @param permissions the permissions
     * @return the boolean
     */
    public boolean hasPermissions(Context context, String... permissions) {
        Log.i("permission", "checking permissions");
        // Below API 23, or with a null context or permission list, this reports true without
        // checking. Otherwise it returns false at the first permission not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {

                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    Log.i("permission", "checking permissions: " + permission + " not granted");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Is first profile boolean.
     *
     * @return the boolean
     */
    public boolean is_first_profile() {
        // True when the profile label shows the placeholder name or is GONE. set_profile_name sets
        // the placeholder when no profile name could be read.
        return profile_text.getText().equals(getResources().getString(R.string.main_activity_profilename)) || profile_text.getVisibility() == View.GONE;
    }

    /**
     * Bind use cases.
     *
     * @param cameraProvider the camera provider
     */
    @SuppressLint({"RestrictedApi"})
    void bindUseCases(@NonNull ProcessCameraProvider cameraProvider) {
        // Any aspect ratio other than "16:9" falls back to 4:3, and any lens value other than
        // "Front" selects the back camera.
        String inuse = Global.getInstance(instance.context).pref.getString("camera_inuse", "Front");
        String ratio_setting = Global.getInstance(instance.context).pref.getString("cam_aspect_ratio", "16:9");
        preview = new Preview.Builder().setTargetAspectRatio(
                ratio_setting.equals("16:9") ? AspectRatio.RATIO_16_9 : AspectRatio.RATIO_4_3)
                .build();

        cameraSelector = new CameraSelector.Builder().requireLensFacing((inuse.equals("Front")) ? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK).build();
        imageCapture =
                new ImageCapture.Builder()
                        .setFlashMode(ImageCapture.FLASH_MODE_OFF)
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                        .setTargetAspectRatio(
                                ratio_setting.equals("16:9") ? AspectRatio.RATIO_16_9 : AspectRatio.RATIO_4_3)
                        .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // Binds preview and capture together to this activity's lifecycle. startCamera calls
        // unbindAll first, so a lens swap replaces the previous binding.
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
        cameraControl = camera.getCameraControl();
        // getAttachedSurfaceResolution is a restricted CameraX API, which is why the method
        // carries SuppressLint.
        Log.d("camerax", "Preview size: " + preview.getAttachedSurfaceResolution() + ", capture size: " + imageCapture.getAttachedSurfaceResolution());
        Log.d("camerax", "Aspect ratio is : " + ratio_setting);
    }


    /**
     * Load interface.
     */
    public void loadInterface() {
        // A stored index past the end of the profile list is reset to 0 and stored, so
        // set_profile_name reads it back; for example, 5 with 3 profiles becomes 0.
        Global.getInstance(instance.context).profile_index = Global.getInstance(instance.context).pref.getInt("profile_index", 0);
        if (Global.getInstance(instance.context).profile_index > Global.getInstance(instance.context).getprofiles().size() - 1) {
            set_profile_index(0);
        }
        // profile_text must be found before setFaceFrame and set_profile_name run, because
        // is_first_profile and the name display both read it.
        profile_text = findViewById(R.id.profile_text);
        profile_text.setOnClickListener(view -> openProfilesFromText(view));

        setFaceFrame();


        Global.getInstance(instance.context).reminder_shown = false;
        // Global's facing_front mirrors the stored lens choice, and swapCamera keeps it in sync.
        Global.getInstance(instance.context).facing_front = Objects.requireNonNull(Global.getInstance(instance.context).pref.getString("camera_inuse", "Front")).equals("Front");

        // startCamera binds asynchronously, so camera and cameraControl may still be null while
        // the rest of this method runs.
        startCamera();

        this.cbutton = findViewById(R.id.cbutton);

        this.cbutton.setActionListener(new CameraVideoButton.ActionListener() {
            @Override
            public void onStartRecord() {

            }

            @Override
            public void onEndRecord() {

            }

            @Override
            public void onDurationTooShortError() {

            }

            @Override
            public void onSingleTap() {
                // A tap on the capture button needs a profile. Otherwise an ad is shown and
                // CaptureImage runs, honoring the timer.
                if (is_first_profile()) {
                    prompt_new_profile();
                } else {
                    try {
                        Global.getInstance(instance.context).showAd();
                        CaptureImage();
                    } catch (Exception e) {
                        System.out.print(e.getMessage());
                    }
                }
            }

        });
        // Video recording is turned off, so the button only reports single taps.
        cbutton.enableVideoRecording(false);

        this.gallery = findViewById(R.id.gallery);
        this.gallery.setOnClickListener(v -> openGallery(v));

        this.settings = findViewById(R.id.settings);
        this.settings.setOnClickListener(view -> openSettings(view));

        this.cam_swap = findViewById(R.id.cam_swap);
        this.cam_swap.setOnClickListener(view -> onCamSwapClick(view));

        this.timer = findViewById(R.id.timer);
        this.timer.setOnClickListener(view -> cycleTimer(view));

        this.accept = findViewById(R.id.accept);
        this.accept.setOnClickListener(view -> acceptFrame(view));

        // The settings button stays hidden; settings are reached through the boom menu.
        settings.hide();


        // The label stays hidden until set_profile_name, at the end of this method, decides
        // whether a real profile name exists.
        profile_text.setVisibility(View.INVISIBLE);


        Log.i("Firsttime", String.valueOf(Global.getInstance(instance.context).pref.getBoolean("first_run_main", true)));
        // first_run_main is cleared right after the guides start. If showing them throws, it is
        // set back to true so the guides run again on the next launch.
        if (Global.getInstance(instance.context).pref.getBoolean("first_run_main", true)) {
            Log.i("Firsttime", "I am in first run section");
            try {
                showGuides();
                Global.getInstance(instance.context).pref.edit().putBoolean("first_run_main", false).apply();
            } catch (Exception e) {
                Toast.makeText(context, "Camera calibration failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                Global.getInstance(instance.context).pref.edit().putBoolean("first_run_main", true).apply();
            }
        }

        // The boom menu is created and filled before updateButtons, because updateButtons styles
        // its builders and toggles the subscription entry.
        this.addbmb();
        this.populatebmb();

        this.updateButtons();

        //Init Ads
        MobileAds.initialize(this, Global.getInstance(instance.context).AdAppId);
        Log.i("adloading", "ad is initiated");

        // Flow: once billing connects, purchases are queried, and when the list is ready a premium
        // user gets Global's premium_subscription flag. updateButtons then marks the subscription
        // entry as unable.
        PurchaseManager purchaseManager = new PurchaseManager();
        purchaseManager.addPurchaseListener(new PurchaseListener() {
            @Override
            public void onConnectedSuccessfully() {
                purchaseManager.queryPurchases();
            }

            @Override
            public void onDisconnected() {

            }

            @Override
            public void onPurchaseCancel() {

            }

            @Override
            public void onPurchaseSuccess() {

            }

            @Override
            public void onPurchaseUpdate() {

            }

            @Override
            public void onPurchaseListReady() {
                if(purchaseManager.purchased){//if user is premium I need to add to global and update buttons.
                    Log.i("PurchaseFlow","User is premium");
                    Global.getInstance(instance.context).premium_subscription=true;
                    updateButtons();
                }else{
                    Log.i("PurchaseFlow","User is not premium");
                }
            }
        });
        purchaseManager.initialize(this);


        // Runs last so the label, the last-selfie overlay and the reminder alarm reflect the
        // profile index settled at the top of this method.
        set_profile_name(context);
        setAlarmService();
    }

    @Override
    /**
     * On create.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("startup", "Now setting layout...");
        // requestWindowFeature must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Replaces the process's VM policy with one built from an empty builder, which enables no
        // checks.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        setContentView(R.layout.activity_main);
        // Assigned before Global.initiate and loadInterface, because they and everything after
        // reach shared state through instance.
        instance = this;
        previewView = findViewById(R.id.camera);
        ImageView imageView = findViewById(R.id.imageView);
        // context must be set before any Global.getInstance(instance.context) call, because those
        // calls pass this field.
        context = this;

        /***Getting Global instance back***/
        Global.initiate(this);
        //Initialize profile text before anything else
        this.p_name = this.getResources().getString(R.string.main_activity_profilename);

        //permission check
        if (!hasPermissions(this, this.permissions)) {
            Log.i("permission", "initiating ask for permissions");
            ActivityCompat.requestPermissions(MainActivity.this, this.permissions, 1);
        } else {

            // Called for its effect before Global.root_path is read just below.
            Global.getInstance(instance.context).getRoot_path();

            Log.i("startup",Global.root_path.getAbsolutePath());
            if(!Global.root_path.exists()) {
                // mkdir creates only the last directory of the path, so it needs an existing
                // parent.
                Global.root_path.mkdir();
            }

            if (Global.root_path==null) {
                Log.i("startup","I am restarting");
                Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                Objects.requireNonNull(mStartActivity);
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mStartActivity);
            }


            /***Loading the interface***/
            rippleAnimation = AnimationUtils.loadAnimation(this, R.anim.ripple);
            Log.i("startup", "Now starting to load the interface...");
            loadInterface();
        }

    }

    @Override
    /**
     * On pause.
     */
    public void onPause() {
        super.onPause();
        // Marks the app as not in the foreground for code that reads Global's isForeground.
        Global.getInstance(instance.context).isForeground = false;
    }

    @Override
    /**
     * On destroy.
     */
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets a queued capture callback finish but accepts no new ones.
        executor.shutdown();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        Log.i("permission", "in permission request result");
        switch (requestCode) {
            case 1: {
                // Results follow the order of the permissions array: index 0 is storage and index
                // 1 is camera. A denial asks again for the whole array, once per result, and only
                // while the system still shows its dialog (not after "don't ask again").
                if (grantResults.length == 2) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.i("permission", "storage permissions are granted");

                    } else {
                        Log.i("permission", "storage permissions not granted");
                        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, this.permissions[0]))
                            ActivityCompat.requestPermissions(MainActivity.this, this.permissions, 1);
                    }
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Log.i("permissions", "camera permissions are granted");

                    } else {
                        Log.i("permissions", "camera permissions not granted");
                        // Unless the storage denial above has already asked again.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, this.permissions[0])
                                && ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, this.permissions[1]))
                            ActivityCompat.requestPermissions(MainActivity.this, this.permissions, 1);
                    }

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                        Log.i("permissions", "all permission granted, ready to launch");
                        Global.getInstance(instance.context).getRoot_path();
                        if(!Global.root_path.exists()) {
                            Global.root_path.mkdir();
                        }
                        // Relaunching the launcher intent with CLEAR_TOP runs onCreate again, now
                        // with permissions held, so loadInterface finally builds the screen.
                        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                        Objects.requireNonNull(mStartActivity);
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mStartActivity);
                    }
                }

                // A single result is handled for a one-permission request. A denial asks again for
                // both permissions while the system still shows its dialog.
                if (grantResults.length == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.i("permissions", "missing permissions are granted");

                    } else {
                        Log.i("permissions", "missing permissions not granted");
                        // Here permissions is the method parameter holding the names the system
                        // reports, while the retry still asks for the whole field array.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permissions[0]))
                            ActivityCompat.requestPermissions(MainActivity.this, this.permissions, 1);
                    }
                }

                break;
            }

        }
    }

    @Override
    /**
     * On resume.
     */
    public void onResume() {
        super.onResume();
        // Re-applies button styling and face-frame opacity, because settings may have changed in
        // another screen.
        updateButtons();
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        screen_width = screenSize.x;
        // Screen size is refreshed on every resume so the last-selfie sampling uses the current
        // orientation.
        screen_height = screenSize.y;
        Global.getInstance(instance.context).isForeground = true;

    }


    @Override
    /**
     * On start.
     */
    protected void onStart() {
        super.onStart();

    }

    @Override
    /**
     * On stop.
     */
    protected void onStop() {
        super.onStop();

    }


    @Override
    /**
     * On touch event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Touches no view consumed reach the same detector, so double tap and tap-to-focus also
        // work off the overlay. The event is always reported as handled.
        gestureDetector.onTouchEvent(event);

        return true;
    }

    /**
     * Populatebmb.
     */
    public void populatebmb() {

        // Four simple-circle buttons in the 4-2 layout. Their order matters: index 1 is the
        // subscription entry, which updateButtons looks up by position. Listeners are set after
        // each builder is added, on the same builder object. Any exception leaves the menu partly
        // filled without notice.
        try {
            bmb.setButtonEnum(ButtonEnum.SimpleCircle);
            bmb.setPiecePlaceEnum(PiecePlaceEnum.DOT_4_2);
            bmb.setButtonPlaceEnum(ButtonPlaceEnum.SC_4_2);

            // These two calls are made for their effect on Global; their return values are
            // discarded.
            Global.getInstance(instance.context).color(Global.getInstance(instance.context).theme_color);
            Global.getInstance(instance.context).comp_color(Global.getInstance(instance.context).theme_color);

            BoomButtonBuilder b1;
            b1 = new SimpleCircleButton.Builder()
                    .normalImageRes(R.drawable.ic_account_circle_black_48dp);
            bmb.addBuilder(b1);
            b1.listener(index -> openProfiles(index));

            b1 = new SimpleCircleButton.Builder()
                    .normalImageRes(R.drawable.baseline_shopping_basket_black_48)
                    .unableImageRes(R.drawable.baseline_loyalty_black_48)
                    .unableColor(Color.DKGRAY)
                    .unable(Global.getInstance(instance.context).premium_subscription);
            bmb.addBuilder(b1);
            b1.listener(index -> openOrders(index));

            b1 = new SimpleCircleButton.Builder()
                    .normalImageRes(R.drawable.ic_settings_black_48dp);
            bmb.addBuilder(b1);
            b1.listener(index -> openPreferencesOrPrompt(index));

            b1 = new SimpleCircleButton.Builder()
                    .normalImageRes(R.drawable.baseline_rate_review_black_48);
            bmb.addBuilder(b1);
            b1.listener(index -> requestReview(index));

        } catch (Exception e) {
        }

    }

    /**
     * Prompt new profile.
     */
    public void prompt_new_profile() {
        // The positive button routes through the profile label's click handler to
        // ProfilesActivity. The negative button does nothing.
        FancyGifDialog.Builder dialog = new FancyGifDialog.Builder(this)
                .setTitle("Create a profile")
                .setMessage("You don't have any profiles and need to make one before you can capture photos")
                .setNegativeBtnText("No thanks")
                .setPositiveBtnBackground(Global.getInstance(instance.context).hexColor(Global.getInstance(instance.context).theme_color))
                .setPositiveBtnText("Let's do it")
                .setNegativeBtnBackground("#FFA9A7A8")
                .setGifResource(R.drawable.cat)
                .isCancellable(true)
                .OnPositiveClicked(() -> clickProfileText())
                .OnNegativeClicked(() -> {
                });

        dialog.build();
    }

    /**
     * Save screenshot.
     *
     * @param f the f
     */
    public void saveScreenshot(File f) {
        // Runs on the main thread. previewView.getBitmap returns null while no frame is available,
        // and that failure lands in the catch below.
        try {
            Matrix matrix = new Matrix();
            String inuse = Global.getInstance(instance.context).pref.getString("camera_inuse", "Front");
            boolean doFlip = Global.getInstance(instance.context).pref.getBoolean("image_flip_switch", true);
            Log.d("camerax", "inuse: " + inuse + " - doflip: " + doFlip);
            Bitmap bitmap = previewView.getBitmap();
            // Only mirroring is applied, no EXIF rotation, because the preview bitmap is already
            // in display orientation.
            if (inuse.equals("Front") & doFlip) {
                matrix.postScale(-1, 1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            try (FileOutputStream fout = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // No gallery entry or DetailActivity for a missing or broken file.
            this.cbutton.setEnabled(true);
            return;
        }

        // Same finish as the CameraX path: a gallery entry when enabled, then DetailActivity with
        // the path, then the took_selfie flag and a re-enabled button.
        if (Global.getInstance(instance.context).pref.getBoolean("gallery_show", true)) {
            Global.getInstance(instance.context).galleryAddPic(instance.context, f);
        }
        Log.i("camerax", "Image saved success");
        Intent intent = new Intent(instance.context, DetailActivity.class);
        intent.putExtra("title", f.getAbsolutePath());
        instance.context.startActivity(intent);
        Global.getInstance(instance.context).took_selfie = true;
        this.cbutton.setEnabled(true);
    }

    /**
     * Set profile name.
     *
     * @param context the context
     */
    public void set_profile_name(Context context) {
        // Re-reads the stored index rather than trusting Global's copy. An index out of range, or
        // any other failure, falls back to the placeholder name, which also hides the label.
        Global.getInstance(instance.context).profile_index = Global.getInstance(instance.context).pref.getInt("profile_index", 0);

        try {
            p_name = (Global.getInstance(instance.context).getprofiles().size() > 0) ? Global.getInstance(instance.context).getprofiles().get(Global.getInstance(instance.context).profile_index).getFile().getName() : this.getResources().getString(R.string.main_activity_profilename);
        } catch (Exception e) {
            p_name = this.getResources().getString(R.string.main_activity_profilename);
        }
        profile_text.setText(p_name);
        if (this.p_name.equals(this.getResources().getString(R.string.main_activity_profilename))) {
            profile_text.setVisibility(View.INVISIBLE);
        } else {
            profile_text.setVisibility(View.VISIBLE);
        }
        System.out.print("Text change to:" + p_name);

        // The overlay's last selfie is reloaded for the profile just selected.
        Set_last_face(context);
    }

    /**
     * Start camera.
     */
    public void startCamera() {
        // The provider future completes asynchronously. Its listener runs on the main executor,
        // unbinds everything and binds fresh use cases. Errors, cancellation included, leave the
        // camera unbound without notice.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    cameraProvider.unbindAll();
                    bindUseCases(cameraProvider);
                } catch (ExecutionException | InterruptedException e) {
                    // Handle any errors (including cancellation) here.
                }
            }
        }, ContextCompat.getMainExecutor(this));


    }

    /**
     * Swap camera.
     */
    public void swapCamera() {
        // Any stored lens value other than "Back" switches to "Back"; only "Back" switches to
        // "Front". Global's facing_front follows, and the camera is rebound immediately.
        SharedPreferences.Editor editor;
        editor = Global.getInstance(instance.context).pref.edit();
        Objects.requireNonNull(Global.getInstance(instance.context).pref.getString("camera_inuse", "Front"));
        if (Global.getInstance(instance.context).pref.getString("camera_inuse", "Front").equals("Back")) {
            editor.putString("camera_inuse", "Front");
            Global.getInstance(instance.context).facing_front = true;

        } else {
            editor.putString("camera_inuse", "Back");
            Global.getInstance(instance.context).facing_front = false;
        }
        editor.apply();
        startCamera();
    }

    /**
     * Take screen shot bitmap.
     *
     * @param view the view
     * @return the bitmap
     */
    public Bitmap takeScreenShot(View view) {
        // Copies the view's drawing cache into a new bitmap before the cache is destroyed, so the
        // returned snapshot stays valid afterwards.
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        view.buildDrawingCache();
        if (view.getDrawingCache() == null)
            return null;

        Bitmap snapshot = Bitmap.createBitmap(view.getDrawingCache());

        view.setDrawingCacheEnabled(false);
        view.destroyDrawingCache();
        return snapshot;
    }

    /**
     * Update buttons.
     */
    public void updateButtons() {
        // theme_color is forced to black regardless of the stored preference. The FABs get
        // transparent or black backgrounds, and the profile label gets a rounded black box. Any
        // exception in the outer block skips all remaining steps.
        try {
            Global.getInstance(instance.context).pref.getInt("theme_color", Color.parseColor("#33b5e5"));
            Global.getInstance(instance.context).theme_color = Color.BLACK;
            FloatingActionButton fabbutton = findViewById(R.id.timer);
            fabbutton.setBackgroundColor(Color.TRANSPARENT);
            fabbutton = findViewById(R.id.gallery);
            fabbutton.setBackgroundColor(Color.TRANSPARENT);

            fabbutton = findViewById(R.id.settings);
            fabbutton.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
            fabbutton = findViewById(R.id.cam_swap);
            fabbutton.setBackgroundColor(Color.TRANSPARENT);
            fabbutton = findViewById(R.id.accept);
            fabbutton.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
            // Initialize a new GradientDrawable instance
            GradientDrawable gradientDrawable = new GradientDrawable();

            // Specify the shape. Like rectangle, oval, line, etc.
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            // Specify the outer corner radius of GradientDrawable
            gradientDrawable.setCornerRadius(20);

            // Set the GradientDrawable solid color.
            gradientDrawable.setColor(Color.BLACK);

            // Finally, apply the GradientDrawable background to views
            profile_text.setBackground(gradientDrawable);

            // Initialize a new GradientDrawable instance
            GradientDrawable text_back = new GradientDrawable();

            // Specify the shape. Like rectangle, oval, line, etc.
            text_back.setShape(GradientDrawable.RECTANGLE);

            // Specify the outer corner radius of GradientDrawable
            text_back.setCornerRadius(20);

            // Set the GradientDrawable solid color.
            text_back.setColor(Color.BLACK);

            // A separate try keeps a boom-menu failure from stopping the overlay opacity update
            // below.
            try {
                if (bmb != null) {
                    bmb.setNormalColor(Color.TRANSPARENT);
                    bmb.setShadowColor(Color.TRANSPARENT);
                    bmb.setHighlightedColor(Color.BLACK);
                    for (int i = 0; i < bmb.getBuilders().size(); i++) {
                        SimpleCircleButton.Builder b = (SimpleCircleButton.Builder) bmb.getBuilder(i);
                        b.highlightedColor(Color.WHITE);
                        b.normalColor(Color.WHITE);
                        b.unableColor(Color.WHITE);
                        if (i == 1) {
                            System.out.println("Subscription is: " + Global.getInstance(instance.context).premium_subscription);
                            // Position 1 is the subscription entry added second in populatebmb; it
                            // becomes unable while premium_subscription is true.
                            b.unable(Global.getInstance(instance.context).premium_subscription);
                        }
                        bmb.setBuilder(i, b);
                    }
                }
            } catch (Exception ignored) {
            }

            // The stored face_frame_alpha percentage becomes a fraction; for example, "50" gives
            // 0.5. A value that is not a number throws, and the outer catch leaves the opacity as
            // it was.
            fo.opacity = 0.01f * Integer.parseInt(Objects.requireNonNull(Global.getInstance(instance.context).pref.getString("face_frame_alpha", "50")));

        } catch (Exception e) {
        }

    }
}
