/*
 * Shows one image full-screen and lets the user swipe through the list from Global's
 * getimagefiles, pinch to zoom briefly, rotate the file on disk or delete it. A swipe moves
 * imageIndex and starts a Loadimage2viewer task, which decodes the new file off the UI thread into
 * the hidden tmpPreviewView. When the task posts, the out and in animations play, and the out
 * animation's end copies that bitmap into previewView. Static fields (imageFiles, imageIndex,
 * swiping, both views, currentImagePath) are shared by the activity, the static task and
 * Refresh_Preview. refresh_files must run before any swipe, because the touch handler indexes
 * imageFiles.
 */
package com.galrofen.selfie;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;

public class DetailActivity extends AppCompatActivity {
    String selectedPath = "";
    FloatingActionButton rotateButton; // button that rotates the current image

    /**
     * Snapshot of the image list; imageIndex marks the shown entry and is kept within 0..length-1
     * by the bounds checks in the swipe handler.
     */
    static File[] imageFiles;
    static int imageIndex;
    /**
     * True from the start of a swipe load until the out animation ends or the task posts, so a
     * second swipe cannot start meanwhile.
     */
    private static boolean swiping;
    private Animation swipe_left_in, swipe_left_out, swipe_left_out_bounce;
    private Animation swipe_right_in, swipe_right_out, swipe_right_out_bounce;
    /**
     * Set once a drag passes the threshold so one drag triggers at most one swipe; cleared when
     * the finger lifts.
     */
    private boolean touched = false;
    private float x1, x2;
    private float x_down;
    /**
     * True while a pinch runs and for 500 ms after it ends, so pinch finger movement is not read
     * as a swipe.
     */
    private boolean pinchToZoom;

    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Current zoom, clamped to 0.5..5 during a pinch and reset to 1 when the pinch ends.
     */
    private float mScaleFactor = 1.0f;
    private Handler mHandler;

    static ImageView previewView;
    static ImageView tmpPreviewView;
    /**
     * These statics outlive the activity instance; each onCreate overwrites them with the new
     * instance's context and views.
     */
    static Context appContext;
    static String currentImagePath;

    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_detail);

        // Must be set before the Global and animation lookups below and before refresh_files,
        // which all read it.
        appContext = this;

        AdView adView = findViewById(R.id.adView);
        // Ads are requested only without a premium subscription; otherwise the banner is removed
        // from layout.
        if (!Global.getInstance(appContext).premium_subscription) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // Set an AdListener on the AdView to respond to lifecycle events.
            adView.setAdListener(
                    new AdListener() {

                        public void onAdLoaded() {
                            Log.i("AdSystem", "Ad Loaded");
                        }

                        /**
                         * Called when an ad request failed.
                         */
                        public void onAdFailedToLoad(int error) {
                            Log.i("AdSystem", "Ad failed to Load: " + error);
                        }

                        /**
                         * Called when an ad opens an overlay that covers the screen.
                         */
                        public void onAdOpened() {
                        }

                        /**
                         * Called when an ad is clicked and going to start a new Activity
                         * that will leave the application.
                         */
                        public void onAdLeftApplication() {
                        }

                        /**
                         * Called when the user is about to return to the application
                         * after clicking on an ad.
                         */
                        public void onAdClosed() {
                        }
                    });


        } else {
            adView.setVisibility(View.GONE);
        }

        swipe_left_out = AnimationUtils.loadAnimation(appContext, R.anim.swipe_left_out);
        swipe_left_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The tmp view holds the newly decoded bitmap, set by the task through
                // setImageBitmap, so the cast holds; once the old image has slid out, the main
                // view takes the new one in place.
                previewView.setImageBitmap(((BitmapDrawable) tmpPreviewView.getDrawable()).getBitmap());
                swiping = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The bounce plays when swiping past either end of the list; no load is started and
        // swiping stays false.
        swipe_left_out_bounce = AnimationUtils.loadAnimation(appContext, R.anim.swipe_left_out_bounce);
        swipe_left_out_bounce.setAnimationListener(new Animation.AnimationListener() {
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

        swipe_left_in = AnimationUtils.loadAnimation(appContext, R.anim.swipe_left_in);
        swipe_left_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The tmp view is visible only while it slides in, then hidden, leaving the main
                // view, which by then holds the same bitmap.
                tmpPreviewView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tmpPreviewView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        swipe_right_out = AnimationUtils.loadAnimation(appContext, R.anim.swipe_right_out);
        swipe_right_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                previewView.setImageBitmap(((BitmapDrawable) tmpPreviewView.getDrawable()).getBitmap());
                swiping = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        swipe_right_out_bounce = AnimationUtils.loadAnimation(appContext, R.anim.swipe_right_out_bounce);
        swipe_right_out_bounce.setAnimationListener(new Animation.AnimationListener() {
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

        swipe_right_in = AnimationUtils.loadAnimation(appContext, R.anim.swipe_right_in);
        swipe_right_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tmpPreviewView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tmpPreviewView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        previewView = findViewById(R.id.imageView);
        tmpPreviewView = findViewById(R.id.imageView_tmp);
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                // The "title" extra carries the absolute path to open; a decode failure is ignored
                // because onWindowFocusChanged loads the same path again.
                selectedPath = extras.getString("title");
                previewView.setImageBitmap(BitmapFactory.decodeFile(selectedPath));
            } catch (Exception ex) {

            }
        }

        // Sets imageIndex to the opened file's position; if the path is not in the list,
        // imageIndex keeps its previous static value.
        refresh_files(selectedPath);


        previewView.setOnTouchListener((v, event) -> {
            ImageView view = (ImageView) v;
            // The scale detector sees each event first, so onScaleBegin can set pinchToZoom before
            // the MOVE case checks it.
            mScaleGestureDetector.onTouchEvent(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x1 = event.getX();
                    break;

                case MotionEvent.ACTION_UP:
                    // Lifting the finger re-arms swiping for the next drag.
                    touched = false;
                    x_down = event.getX();
                    break;

                case MotionEvent.ACTION_MOVE:
                    x2 = event.getX();
                    float deltaX = x2 - x1;
                    // A swipe fires once the finger is more than 50 px from the down point, e.g.
                    // down at 300 and a move at 240 gives deltaX -60, a leftward swipe to the next
                    // image.
                    if (!pinchToZoom && ((Math.abs(deltaX) > 50) & !swiping & !touched)) {
                        touched = true;

                        // A rightward drag goes to the previous, lower-index image; at index 0
                        // only the bounce plays.
                        if (x2 > x1) {
                            if (imageIndex > 0) {
                                x_down = x2;
                                swiping = true;
                                imageIndex--;
                                selectedPath = imageFiles[imageIndex].getAbsolutePath();
                                Log.i("DetailActivity", "Loading previous image: " + selectedPath);
                                // Decodes into the hidden tmp view; onPostExecute then slides the
                                // main view out to the right and the tmp view in.
                                new Loadimage2viewer(selectedPath, tmpPreviewView,
                                        swipe_right_out, swipe_right_in).execute();

                            } else {
                                previewView.startAnimation(swipe_right_out_bounce);
                            }

                        } else {
                            // A leftward drag goes to the next image; at the last index only the
                            // bounce plays.
                            if (imageIndex < imageFiles.length - 1) {
                                swiping = true;
                                imageIndex++;
                                selectedPath = imageFiles[imageIndex].getAbsolutePath();
                                Log.i("DetailActivity", "Loading next image: " + selectedPath);
                                new Loadimage2viewer(selectedPath, tmpPreviewView,
                                        swipe_left_out, swipe_left_in).execute();
                            } else {
                                previewView.startAnimation(swipe_left_out_bounce);
                            }
                        }
                    }
                    break;
            }
            // Consuming every event keeps this view receiving the MOVE and UP events of the same
            // gesture.
            return true;
        });

        FloatingActionButton deleteButton = findViewById(R.id.delete);
        deleteButton.setOnClickListener(v -> delete(v));
        FloatingActionButton doneButton = findViewById(R.id.done);
        doneButton.setOnClickListener(v -> close_screen(v));
        rotateButton = findViewById(R.id.rotate);
        rotateButton.setOnClickListener(v -> rotate(v));
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The theme color is applied again on every resume so a change made elsewhere shows
            // up; any failure leaves the default tint.
            int color = Global.getInstance(appContext).theme_color;
            FloatingActionButton deleteButton = findViewById(R.id.delete);
            deleteButton.setBackgroundTintList(ColorStateList.valueOf(color));
            FloatingActionButton doneButton = findViewById(R.id.done);
            doneButton.setBackgroundTintList(ColorStateList.valueOf(color));
            rotateButton = findViewById(R.id.rotate);
            rotateButton.setBackgroundTintList(ColorStateList.valueOf(color));

        }
        catch (Exception ex){

        }
    }

    /**
     * Resizes previewView from its current size, independent of orientation, by comparing short
     * and long sides. It first scales the view so its long side equals the screen's long side and
     * centres it horizontally. If that leaves a positive left margin, it scales the view so its
     * short side equals the screen's short side instead and centres it vertically.
     */
    public static void Refresh_Preview(){

        // num_a ends up as the view's short side and num_b as its long side.
        int num_a, num_b;

        if(previewView == null){
            return;
        }

        num_a = previewView.getWidth();
        num_b = previewView.getHeight();

        if(num_a > num_b){
            num_a = previewView.getHeight();
            num_b = previewView.getWidth();
        }

        // Screen size comes from MainActivity's instance and is swapped the same way, so
        // main_num_a is the short side.
        int main_num_a = MainActivity.getInstance().screen_width;
        int main_num_b = MainActivity.getInstance().screen_height;

        if(main_num_a > main_num_b){
            main_num_a = MainActivity.getInstance().screen_height;
            main_num_b = MainActivity.getInstance().screen_width;
        }

        showMessage("screen width, height = " + main_num_a + "," + main_num_b);
        showMessage("preview width, height = " + num_a + "," + num_b);

        if(previewView != null) {
            showMessage("setting height to screen height");
            // The cast requires previewView's parent to be a LinearLayoutCompat.
            LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) previewView.getLayoutParams();
            params.height = main_num_b;
            // Example: screen 1080x1920 and view 500x1000 give factor 1.92, width 960 and left
            // margin (1080-960)/2 = 60.
            float factor = (float) main_num_b/ (float)num_b;
            params.width = (int) (num_a * factor);
            float diff = main_num_a - params.width;
            params.leftMargin = (int) (diff/2);
            params.topMargin = 0;
            previewView.setLayoutParams(params);
            showMessage("params left margin is: " + params.leftMargin);

            // With the numbers above, width becomes 1080, factor 2.16, height 2160 and top margin
            // (1920-2160)/2 = -120.
            if(params.leftMargin > 0){
                showMessage("did not fit so now setting width to screen width");
                params.width = main_num_a;
                factor = (float)main_num_a/(float)num_a;
                params.height = (int) (num_b*factor);
                params.leftMargin = 0;
                diff = main_num_b - params.height;
                params.topMargin = (int) (diff/2);
                previewView.setLayoutParams(params);
            }
        }
        previewView.requestLayout();
    }

    public static void showMessage(String msg) {
        Log.i("image_aspect", msg);
    }

    /**
     * Runs on every focus gain or loss and reloads selectedPath into the main view; by then the
     * views have been laid out, so Refresh_Preview has real sizes to work with.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Animation show_item = AnimationUtils.loadAnimation(appContext, R.anim.show_item);
        new Loadimage2viewer(selectedPath, previewView,
                null, null).execute();
    }

    /**
     * Deletes the current file and its thumbnail; the activity returns RESULT_OK and closes only
     * if an image file was actually deleted.
     */
    private void delete(View view) {
        try {
            File file = new File(currentImagePath);
            boolean deleted = file.delete();
            file = Global.thumbFile(currentImagePath);
            file.delete();
            if (deleted) {
                setResult(Activity.RESULT_OK);
            } else {
                // fall back to the original .jpg the preview was made from
                int extension_start = currentImagePath.lastIndexOf("_");
                // Example: "/p/img_preview" gives the suffix "preview", and replacing "_preview"
                // with ".jpg" yields "/p/img.jpg".
                String org_path = currentImagePath.substring(extension_start + 1);
                String filePath = currentImagePath.replace("_" + org_path, ".jpg");
                file = new File(filePath);
                deleted = file.delete();
                file = Global.thumbFile(filePath);
                file.delete();
                // If neither file could be deleted, the screen stays open with no result set.
                if (!deleted) {
                    return;
                }
                setResult(Activity.RESULT_OK);
            }
            finish();
        } catch (Exception ex) {
            System.out.println("Error deleting file: " + ex.getMessage());
        }
    }

    private void close_screen(View view) {
        finish();
    }

    /**
     * Rotates the current file in place, saves it as JPEG at quality 90, deletes its thumbnail so
     * the old one is not shown, and reloads the main view.
     */
    private void rotate(View view) {
        try {
            Bitmap source = BitmapFactory.decodeFile(currentImagePath);
            Matrix m = new Matrix();
            // A negative angle turns the image counter-clockwise.
            m.postRotate(-90);
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
            FileOutputStream out = new FileOutputStream(currentImagePath);
            source.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();

            Global.thumbFile(currentImagePath).delete();
            System.out.println("rotated");
            Animation show_item = AnimationUtils.loadAnimation(appContext, R.anim.show_item);
            // Reloads selectedPath, not currentImagePath; the task then sets currentImagePath
            // again, applying the "_preview" fallback if needed.
            new Loadimage2viewer(selectedPath, previewView,
                    show_item, null).execute();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Reloads the list and finds path in it by exact absolute-path match, stopping at the first
     * hit.
     */
    public static void refresh_files(String path) {
        imageFiles = Global.getInstance(appContext).getimagefiles();
        try {
            for (int i = 0; i < imageFiles.length; i++) {
                File file = imageFiles[i];
                if (file.getAbsolutePath().equals(path)) {
                    imageIndex = i;
                    return;
                }
            }
        } catch (Exception ex) {
            // Reached only when the list lookup or loop throws, for example when the list is null.
            imageIndex = 0;
        }
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zoom accumulates across the pinch's events, e.g. 4.0 times 1.5 gives 6.0, which the
            // clamp below cuts to 5.0.
            mScaleFactor *= detector.getScaleFactor();
            Log.d("camerax", "in scale " + detector.getScaleFactor() + " -> " + mScaleFactor);
            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.5f, Math.min(mScaleFactor, 5.0f));
            // Pivoting at the fingers' focus point keeps that point still while zooming.
            previewView.setPivotX(detector.getFocusX());
            previewView.setPivotY(detector.getFocusY());
            previewView.setScaleX(mScaleFactor);
            previewView.setScaleY(mScaleFactor);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            DetailActivity.this.pinchToZoom = true;
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The zoom is not kept: the view snaps back to full size when the pinch ends.
            mScaleFactor = 1.0f;
            previewView.setScaleX(mScaleFactor);
            previewView.setScaleY(mScaleFactor);
            // The delay keeps swipes blocked while the remaining finger still moves after the
            // other one lifts.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    DetailActivity.this.pinchToZoom = false;
                }
            }, 500);
            super.onScaleEnd(detector);
        }
    }

    /**
     * Decodes a downsampled image file on a background thread and puts it into the given view,
     * then runs the optional animations on previewView and tmpPreviewView.
     */
    static class Loadimage2viewer extends AsyncTask<Void, Integer, Void> {
        String path;
        ImageView imageView;
        Animation previewAnimation, tmpPreviewAnimation;
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap;

        public Loadimage2viewer(String path, ImageView iv, Animation previewAnim, Animation tmpPreviewAnim) {
            this.path = path;
            this.imageView = iv;
            this.previewAnimation = previewAnim;
            this.tmpPreviewAnimation = tmpPreviewAnim;
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // Written from the background thread; rotate and delete act on whatever path the
                // latest task set.
                currentImagePath = path;
                if(!new File(currentImagePath).exists()){
                    // if it's not available it could be because it's a preview which is already cleared,
                    // so get the original
                    Log.i("detailactivity", "preview is already deleted, trying original");
                    // A missing "_preview" file falls back to the same path with that part
                    // removed; if that is missing too, loading goes on and the decode yields null.
                    currentImagePath = currentImagePath.replace("_preview", "");
                    if(!new File(currentImagePath).exists()){
                        Log.i("detailactivity", "original also is not available");
                    }
                }

                // Only .jpg and .png paths are decoded; for anything else bitmap stays null and
                // onPostExecute clears the view.
                if( (currentImagePath.toLowerCase().endsWith(".jpg")) |
                        (currentImagePath.toLowerCase().endsWith(".png")) ) {

                    // The bounds-only pass reads the image size without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(currentImagePath, options);
                    // Example: 4000 px wide on a 1080 px screen gives ceil(3.70) = 4, so the image
                    // decodes about 1000 px wide; BitmapFactory rounds other values down to a
                    // power of two.
                    options.inSampleSize = (int) Math.ceil((float) options.outWidth / MainActivity.getInstance().screen_width);
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(currentImagePath, options);
                }
            } catch (Exception ex) {
                Log.i("detailactivity", "loading image error: " + ex.getMessage());
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {

        }

        @Override
        public void onPostExecute(Void result) {

            try {
                // With a null view nothing is shown or animated, but swiping is still cleared
                // below.
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    Log.i("detailactivity", "on post execute: I am in refresh");
                    Refresh_Preview();
                    if(previewAnimation != null) {
                        // The animations always run on the two static views, whichever view
                        // received the bitmap.
                        previewView.startAnimation(previewAnimation);
                    }
                    if(tmpPreviewAnimation != null) {
                        tmpPreviewView.startAnimation(tmpPreviewAnimation);
                    }
                }
            } catch (Exception ex) {
                Log.i("detailactivity", "error post execute: " + ex.getMessage());
            }
            // Cleared here too, so even a failed load cannot leave swipes blocked.
            swiping = false;
        }
    }
}
