/*
 * Robolectric tests that start MainActivity against profile folders on disk and drive it through
 * its own buttons, keys and touch events, then check what lands in the profile folder, the default
 * preferences and the shared Global instance. Preferences committed before TestSupport.startMain
 * choose the lens, screenshot mode and face frame the activity starts with. Capture finishes off
 * the main thread, so the helpers run the main looper and poll until DetailActivity is started.
 * Its "title" extra names the saved JPEG, which is decoded and checked for orientation and
 * mirroring by sampling a bright lamp near the top of the scene. Without a profile, capture,
 * gallery and settings show a "Create a profile" prompt instead of acting.
 */
package com.galrofen.selfie;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nightonke.boommenu.BoomButtons.SimpleCircleButton;
import com.nightonke.boommenu.BoomMenuButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import static com.galrofen.selfie.TestSupport.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen: capture, timer, swap, focus, face frame and menu,
 * driven through MainActivity's own views and keys.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {
    /**
     * The Robolectric application; its shadow queues started activities, started services and sent
     * broadcasts, and each getNext call removes the one it returns.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences MainActivity reads when it starts, so tests commit values here before
     * startMain for them to take effect.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Moves the paused main looper's clock forward by millis and runs everything posted or delayed
     * up to then; with 0 only work that is already due runs.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits (bounded) for the next started activity or service: the capture callback saves on a
     * background thread and posts back, the review request binds from its own thread.
     */
    private static Intent await(Supplier<Intent> next) throws InterruptedException {
        // 400 rounds with a 25 ms sleep bound the wait to about ten seconds of real time; each
        // round first runs due main-thread work, since the result posted back from the background
        // thread is what starts the next component.
        for (int i = 0; i < 400; i++) {
            idle(0);
            Intent intent = next.get();
            // The supplier pops from the shadow's queue, so a returned intent is consumed and a
            // later call waits for the next one.
            if (intent != null) {
                return intent;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("nothing started");
    }

    private Intent awaitStarted() throws InterruptedException {
        return await(shadowOf(app)::getNextStartedActivity);
    }

    /** The photo DetailActivity was started with; it must be the only file in the profile. */
    private static Bitmap photo(Intent detail, File profile) {
        // The capture path ends by opening DetailActivity, whose "title" extra carries the saved
        // file's absolute path.
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        File file = new File(detail.getStringExtra("title"));
        // The name must be IMG_, eight digits, an underscore, six digits and .jpg.
        assertTrue(file.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        // Comparing the whole listing as an array fails on any extra entry, such as a leftover
        // thumbnail or temporary file.
        assertArrayEquals(new String[]{file.getName()}, profile.list());
        return BitmapFactory.decodeFile(file.getPath());
    }

    /** Upright: the scene's light top above its dark floor. */
    private static void assertUpright(Bitmap b) {
        // Portrait is checked first; then the pixel a fiftieth down the centre column must be
        // redder by more than 50 than the pixel a fiftieth up from the bottom, which a picture
        // turned upside down or onto its side would not give.
        assertTrue(b.getHeight() > b.getWidth());
        assertTrue(Color.red(b.getPixel(b.getWidth() / 2, b.getHeight() / 50)) > Color.red(b.getPixel(b.getWidth() / 2, b.getHeight() * 49 / 50)) + 50);
    }

    /** Whether the scene's lamp (top left as the lens sees it) is at x fraction fx of the picture. */
    private static boolean lampAt(Bitmap b, float fx) {
        // Samples at 8% of the height, so the lamp must lie in the top band; the pixel counts as
        // the lamp only when its weakest channel exceeds 220, that is, near white.
        int p = b.getPixel((int) (b.getWidth() * fx), (int) (b.getHeight() * 0.08f));
        return Math.min(Color.red(p), Math.min(Color.green(p), Color.blue(p))) > 220;
    }

    private static BoomMenuButton menuButton(MainActivity main) {
        // Takes the first BoomMenuButton that find reports under the main layout.
        return find(main.findViewById(R.id.main_activity), BoomMenuButton.class, new ArrayList<>()).get(0);
    }

    /** Opens the four-button menu and taps button i. */
    private static void menu(MainActivity main, int i) {
        menuButton(main).performClick();
        // Once the menu opens, the circle buttons sit in the window's decor view rather than the
        // main layout, so they are searched there; index i follows the order find reports them.
        find(main.getWindow().getDecorView(), SimpleCircleButton.class, new ArrayList<>()).get(i).performClick();
        // Runs whatever the button click posted, such as starting an activity or showing a dialog.
        idle(0);
    }

    private static TextView text(View root, String text) {
        // Exact, case-sensitive match on the shown text; returns null when nothing matches, so a
        // caller that clicks the result fails with a NullPointerException.
        for (TextView v : find(root, TextView.class, new ArrayList<>())) {
            if (v.getText().toString().equals(text)) {
                return v;
            }
        }
        return null;
    }

    /** The "Create a profile" prompt is showing; it is closed with its negative button. */
    private static void assertPromptAndClose() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        assertNotNull(text(root, "Create a profile"));
        // The dialog must close on the negative button so that a later getLatestDialog sees the
        // next prompt rather than this one.
        text(root, "No thanks").performClick();
        assertFalse(dialog.isShowing());
    }

    private static void touch(View target, int action, long down, long at, float x, float y) {
        // Coordinates are relative to the target view; the event is recycled after dispatch
        // because obtain takes it from a shared pool.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void assertIcon(FloatingActionButton fab, int res) {
        // The FAB holds its own drawable instance, so the icon is compared pixel by pixel with
        // sameAs; both drawables must be BitmapDrawable or the cast throws.
        Bitmap expected = ((BitmapDrawable) fab.getResources().getDrawable(res, null)).getBitmap();
        assertTrue(((BitmapDrawable) fab.getDrawable()).getBitmap().sameAs(expected));
    }

    @Test
    public void captureButtonSavesUprightMirroredSelfieAndOpensIt() throws Exception {
        // The default lens is the front one, as the tap test asserts at its start, so this shot is
        // a selfie.
        File profile = TestSupport.profile("Me");
        MainActivity main = TestSupport.startMain();
        main.cbutton.performClick();
        Intent detail = awaitStarted();
        Bitmap b = photo(detail, profile);
        assertUpright(b);
        // The lamp, top left as the lens sees it, appears on the right: the saved front-lens
        // selfie keeps the mirror image shown in the preview.
        assertTrue(lampAt(b, 0.88f));
        assertFalse(lampAt(b, 0.12f));
        // The last broadcast asks the media scanner to index the new file, by its file URI.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(detail.getStringExtra("title"))), scan.getData());
        assertTrue(Global.getInstance(app).took_selfie);

        // A second photo by touching the button itself: it is enabled again after the first.
        Thread.sleep(1000);
        // File names carry the time only to the second, so this shot comes at least a second after
        // the first to get its own name; real down and up touches go through the button's touch
        // handling rather than performClick.
        long t = SystemClock.uptimeMillis();
        touch(main.cbutton, MotionEvent.ACTION_DOWN, t, t, 10, 10);
        touch(main.cbutton, MotionEvent.ACTION_UP, t, t + 50, 10, 10);
        assertTrue(new File(awaitStarted().getStringExtra("title")).exists());
        // Both photos are kept: two entries in the folder.
        assertEquals(2, profile.list().length);
    }

    @Test
    public void timerCyclesAndVolumeKeyShootsBackLensAfterCountdown() throws Exception {
        File profile = TestSupport.profile("Me");
        // Back lens: its pictures are not mirrored, so the lamp ends up on the left.
        prefs.edit().putString("camera_inuse", "Back").commit();
        MainActivity main = TestSupport.startMain();
        TextView label = main.findViewById(R.id.timer_text);
        // One click moves the timer from off to 3 seconds; the clicks at the end go on to 10 and
        // back to off, a three-step cycle.
        main.timer.performClick();
        assertEquals("3", Global.getInstance(app).timer_text);
        assertIcon(main.timer, R.drawable.ic_timer_3_white_48dp);

        long now = SystemClock.uptimeMillis();
        // Volume down acts as the shutter; dispatchKeyEvent returns true when the activity
        // consumed the key.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0)));
        assertTrue(main.dispatchKeyEvent(new KeyEvent(now, now + 80, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0)));
        idle(0);
        // The countdown shows 3 at once and 2 after 1.5 s, with no file yet; after a further 1.6
        // s, 3.1 s in all, the shot is taken and the label is cleared.
        assertEquals("3", label.getText().toString());
        idle(1500);
        assertEquals("2", label.getText().toString());
        assertEquals(0, profile.list().length);
        idle(1600);
        Bitmap b = photo(awaitStarted(), profile);
        assertEquals("", label.getText().toString());
        assertUpright(b);
        assertTrue(lampAt(b, 0.12f));

        main.timer.performClick();
        assertEquals("10", Global.getInstance(app).timer_text);
        assertIcon(main.timer, R.drawable.ic_timer_10_white_48dp);
        main.timer.performClick();
        assertEquals("0", Global.getInstance(app).timer_text);
        assertIcon(main.timer, R.drawable.ic_timer_off_white_48dp);
    }

    @Test
    public void screenshotModeSavesFlippedPreviewAndReenablesButton() {
        File profile = TestSupport.profile("Me");
        // Screenshot mode saves a copy of the preview instead of a camera picture, so the file has
        // the preview view's size.
        prefs.edit().putBoolean("screenshot_switch", true).commit();
        MainActivity main = TestSupport.startMain();
        main.cbutton.performClick();
        // No waiting here: in this mode the file is saved and DetailActivity started before
        // performClick returns.
        Bitmap b = photo(shadowOf(app).getNextStartedActivity(), profile);
        assertEquals(main.previewView.getWidth(), b.getWidth());
        assertEquals(main.previewView.getHeight(), b.getHeight());
        // The front preview shows a mirror image; with image_flip_switch on it is flipped back.
        assertTrue(lampAt(b, 0.12f));
        assertFalse(lampAt(b, 0.88f));
        // The button is enabled again once the save has finished.
        assertTrue(main.cbutton.isEnabled());
    }

    @Test
    public void tapFocusesAndSwapButtonOrDoubleTapFlipsLens() {
        TestSupport.profile("Me");
        MainActivity main = TestSupport.startMain();
        View screen = main.getWindow().getDecorView();
        // Half the width and a third of the height, well inside the preview.
        float x = screen.getWidth() / 2f;
        float y = screen.getHeight() / 3f;
        assertEquals(CameraSelector.LENS_FACING_FRONT, main.camera.getCameraInfo().getLensFacing());

        long t = SystemClock.uptimeMillis();
        // A single tap starts focus metering at one autofocus point.
        touch(screen, MotionEvent.ACTION_DOWN, t, t, x, y);
        touch(screen, MotionEvent.ACTION_UP, t, t + 50, x, y);
        assertEquals(1, main.cameraControl.getLastFocusMeteringAction().getMeteringPointsAf().size());
        // A second of looper time lets the first tap's delayed work run out, so the later pair of
        // taps starts a fresh gesture.
        idle(1000);

        // The swap button stores "Back", clears facing_front, and the camera now faces back.
        main.cam_swap.performClick();
        idle(0);
        assertEquals("Back", prefs.getString("camera_inuse", null));
        assertFalse(Global.getInstance(app).facing_front);
        assertEquals(CameraSelector.LENS_FACING_BACK, main.camera.getCameraInfo().getLensFacing());

        t = SystemClock.uptimeMillis();
        touch(screen, MotionEvent.ACTION_DOWN, t, t, x, y);
        touch(screen, MotionEvent.ACTION_UP, t, t + 50, x, y);
        // The second tap comes 150 ms after the first, so the pair is taken as a double tap and
        // turns the lens back to the front.
        touch(screen, MotionEvent.ACTION_DOWN, t + 150, t + 150, x, y);
        touch(screen, MotionEvent.ACTION_UP, t + 150, t + 200, x, y);
        idle(0);
        assertEquals("Front", prefs.getString("camera_inuse", null));
        assertEquals(CameraSelector.LENS_FACING_FRONT, main.camera.getCameraInfo().getLensFacing());
    }

    @Test
    public void longPressAdjustsFaceFrameWhichIsStoredAndRestored() {
        TestSupport.profile("Me");
        // With the switch on, the overlay is shown in Frame mode, its default style.
        prefs.edit().putBoolean("face_frame_switch", true).commit();
        MainActivity main = TestSupport.startMain();
        assertEquals(View.VISIBLE, main.fo.getVisibility());
        assertEquals(FaceOver.Frame_Mode.Frame, main.fo.frameMode);

        long t = SystemClock.uptimeMillis();
        // A down held for a second with no up is a long press; it enters edit mode, showing the
        // accept button and hiding the other controls.
        touch(main.fo, MotionEvent.ACTION_DOWN, t, t, 100, 100);
        idle(1000);
        assertEquals(View.VISIBLE, main.accept.getVisibility());
        for (View hidden : new View[]{main.gallery, main.cam_swap, main.timer, main.cbutton, menuButton(main)}) {
            assertNotEquals(View.VISIBLE, hidden.getVisibility());
        }

        t = SystemClock.uptimeMillis();
        touch(main.fo, MotionEvent.ACTION_DOWN, t, t, 100, 100);
        // Dragging from (100,100) to (130,80) moves the frame by +30 horizontally and -20
        // vertically; the translation is stored at once, before accept.
        touch(main.fo, MotionEvent.ACTION_MOVE, t, t + 50, 130, 80);
        touch(main.fo, MotionEvent.ACTION_UP, t, t + 100, 130, 80);
        // The keys are numbered one above the Matrix value index: ffm_3 holds value 2, the x
        // translation, and ffm_6 value 5, the y translation.
        assertEquals(304.90204f + 30, prefs.getFloat("ffm_3", 0), 0.01f);
        assertEquals(337.41565f - 20, prefs.getFloat("ffm_6", 0), 0.01f);

        main.accept.performClick();
        idle(1000);
        assertNotEquals(View.VISIBLE, main.accept.getVisibility());
        assertEquals(View.VISIBLE, main.gallery.getVisibility());
        assertEquals(View.VISIBLE, menuButton(main).getVisibility());
        // Once accepted, drags no longer move the frame, so the stored translation keeps the first
        // drag's value.
        t = SystemClock.uptimeMillis();
        touch(main.fo, MotionEvent.ACTION_DOWN, t, t, 100, 100);
        touch(main.fo, MotionEvent.ACTION_MOVE, t, t + 50, 200, 200);
        touch(main.fo, MotionEvent.ACTION_UP, t, t + 100, 200, 200);
        assertEquals(304.90204f + 30, prefs.getFloat("ffm_3", 0), 0.01f);

        float[] restored = new float[9];
        // A new MainActivity rebuilds the overlay's matrix from the stored values.
        TestSupport.startMain().fo.matrix.getValues(restored);
        assertEquals(304.90204f + 30, restored[2], 0.01f);
        assertEquals(337.41565f - 20, restored[5], 0.01f);
    }

    @Test
    public void selfieStyleOverlaysLastPhotoAtChosenAlpha() throws Exception {
        File profile = TestSupport.profile("Me");
        TestSupport.jpeg(new File(profile, "IMG_20200101_080000.jpg"), 64, 48, Color.BLUE, 0);
        // The overlay shows the photo last by name, here the red one, not the blue one before it.
        TestSupport.jpeg(new File(profile, "IMG_20210101_080000.jpg"), 64, 48, Color.RED, 0);
        // Alpha is a percentage string: 30% of 255 is 76.5, which the drawn pixel's alpha must
        // match within 2.
        prefs.edit().putBoolean("face_frame_switch", true).putString("face_frame_style", "Selfie").putString("face_frame_alpha", "30").commit();
        FaceOver fo = TestSupport.startMain().fo;
        assertEquals(FaceOver.Frame_Mode.LastSelfie, fo.frameMode);
        Bitmap shown = Bitmap.createBitmap(fo.getWidth(), fo.getHeight(), Bitmap.Config.ARGB_8888);
        // The overlay is drawn onto an offscreen bitmap and its centre pixel sampled.
        fo.draw(new Canvas(shown));
        int p = shown.getPixel(fo.getWidth() / 2, fo.getHeight() / 2);
        assertEquals(76, Color.alpha(p), 2);
        assertTrue(Color.red(p) > 200 && Color.blue(p) < 60);
    }

    @Test
    public void menuOpensProfilesOrderSettingsAndReview() throws Exception {
        TestSupport.profile("Me");
        MainActivity main = TestSupport.startMain();
        // Button 0 opens the profile chooser, 1 an AlertDialog offering premium, 2 the preferences
        // and 3 a request to the store's in-app rating service.
        menu(main, 0);
        assertEquals(ProfilesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu(main, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertNotNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Go premium"));
        menu(main, 2);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu(main, 3);
        // That request binds its service from another thread, so the started service is polled for
        // rather than read once.
        Intent review = await(shadowOf(app)::getNextStartedService);
        assertEquals("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE", review.getAction());
    }

    @Test
    public void withoutProfileCaptureGalleryAndSettingsPromptForOne() {
        // No profile folder exists here, so every action that needs one is refused.
        MainActivity main = TestSupport.startMain();
        main.cbutton.performClick();
        assertPromptAndClose();
        main.gallery.performClick();
        assertPromptAndClose();
        menu(main, 2);
        assertPromptAndClose();
        // All three prompts closed without starting anything, and no folder was created under the
        // root path.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, Global.root_path.list().length);

        main.cbutton.performClick();
        // Accepting the prompt opens the profile chooser and tells it, through the "activity"
        // extra, that the camera screen asked.
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Let's do it").performClick();
        Intent profiles = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfilesActivity.class.getName(), profiles.getComponent().getClassName());
        assertEquals("main", profiles.getStringExtra("activity"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeBackShotWithoutExifRotationIsSavedUprightAndOpened() throws Exception {
        File profile = TestSupport.profile("Me");
        prefs.edit().putString("camera_inuse", "Back").commit();
        MainActivity main = TestSupport.startMain();
        // The land qualifier puts the default display at a quarter turn.
        assertEquals(Surface.ROTATION_90, main.getWindowManager().getDefaultDisplay().getRotation());
        main.cbutton.performClick();
        Bitmap b = photo(awaitStarted(), profile);
        // The picture is saved landscape and upright, with the lamp on the left as for any
        // back-lens shot, and the button is usable again.
        assertTrue(b.getWidth() > b.getHeight());
        assertTrue(lampAt(b, 0.12f));
        assertFalse(lampAt(b, 0.88f));
        assertTrue(main.cbutton.isEnabled());
    }

    @Test
    public void inSampleSizeKeepsBothSidesAtLeastTheRequest() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // 4000x3000 down to at least 1000x750: a factor of 4 gives exactly 1000x750, while 8 would
        // give 500x375, below the request.
        assertEquals(4, MainActivity.calculateInSampleSize(options, 1000, 750));
        // A request equal to the full size needs no scaling.
        assertEquals(1, MainActivity.calculateInSampleSize(options, 4000, 3000));
        options.outHeight = 1000;
        // With a height of 1000 and 750 requested, halving to 500 would fall short, so the factor
        // stays 1 although the width alone could be halved.
        assertEquals(1, MainActivity.calculateInSampleSize(options, 1000, 750));
    }
}
