/*
 * Robolectric tests for the profile chooser, the gallery's Photos tab, the photo viewer and import
 * from device storage. Each test lays out profile folders and JPEGs through TestSupport and starts
 * MainActivity so Global points at them. It then opens ProfilesActivity, SelfiesActivity or
 * DetailActivity and drives it through clicks, long presses, dialogs and swipes. The app loads and
 * changes photos in AsyncTasks on background threads, so the helpers alternate running main-looper
 * work with real sleeps until a condition holds. Results are checked on screen, through adapter
 * titles, badges, tab labels and toasts, and on disk, through files created, renamed, moved,
 * turned or deleted along with their .thumb companions.
 */
package com.galrofen.selfie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.developer.filepicker.view.FilePickerDialog;
import com.fxn.pix.Pix;
import com.ismaeldivita.chipnavigation.ChipNavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles, the gallery's Photos tab, the photo viewer, import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * Names in date order, oldest first; photo i is painted COLORS[i], so a sampled thumbnail
     * tells which file a row shows.
     */
    private static final String[] NAMES = {"IMG_20200101_000000.jpg", "IMG_20200102_000000.jpg", "IMG_20200103_000000.jpg"};
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    /**
     * Set by openGallery: the profile folder and the gallery activity under test.
     */
    private File profile;
    private SelfiesActivity gallery;

    private static Global global() {
        return Global.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs posted work and lets a frame pass, so lists re-bind their rows and animations end. */
    private static void settle() {
        // Advances only the looper's virtual clock; real time for background threads comes from
        // the callers' sleeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The app's AsyncTasks run on background threads: settle until done, at most 10 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so one already true costs no sleep.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            settle();
            Thread.sleep(50);
        }
        // Checked once more after the last round, so a condition that turned true during it still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits until every AsyncTask queued so far has run and reported on the main thread. */
    private static void idleTasks() throws InterruptedException {
        // execute queues on AsyncTask's serial executor, so this empty task runs only after every
        // task queued before it, and its status becomes FINISHED only after its main-thread
        // completion step, which settle drives.
        AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        }.execute();
        waitFor(() -> marker.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Clicks the first view whose content description, else text, is exactly the given one. */
    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively on a contained string, so the list is
        // narrowed to exact matches; a view's content description is compared when it has one,
        // otherwise its text.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.removeIf(v -> !text.equals(v.getContentDescription() != null ? v.getContentDescription() : ((TextView) v).getText().toString()));
        // Throws IndexOutOfBoundsException when no view matches.
        found.get(0).performClick();
        settle();
    }

    private static void clickInLatestDialog(String text) {
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** JPEG colours are close to, not equal to, the colour written. */
    private static boolean near(int expected, int actual) {
        // The three channel differences summed must stay under 40; JPEG noise on a flat colour
        // stays well below that, while red, green and blue lie hundreds apart.
        return Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    private static void longPress(GridView grid, int position) {
        // Calls the grid's long-click listener directly with the laid-out row at position, passing
        // position as the id too; a row that is not laid out is passed as null.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        settle();
    }

    private static void tap(GridView grid, int position) {
        // Goes through the grid's own click path with the same row and id as longPress.
        grid.performItemClick(grid.getChildAt(position), position, position);
        settle();
    }

    private static ProfilesActivity openProfiles(String from) {
        // The "activity" extra names the caller, "main" or "selfies"; setup runs create, start and
        // resume.
        return Robolectric.buildActivity(ProfilesActivity.class, new Intent().putExtra("activity", from)).setup().get();
    }

    private static void createProfile(ProfilesActivity activity, String name) {
        // The add button opens a dialog with a name field and an OK button.
        activity.findViewById(R.id.add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.findViewById(R.id.btnOK).performClick();
        settle();
    }

    /** Long press on a profile and choose an entry (0 rename, 1 delete) of the options list. */
    private static void chooseOption(ProfilesActivity activity, int position, int option) {
        // The long press opens a list of options, picked here by index.
        longPress(activity.findViewById(R.id.gridView), position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        settle();
    }

    /** A profile with the given photos (written newest first), the camera screen, then the gallery. */
    private void openGallery(int photos) throws Exception {
        profile = TestSupport.profile("P");
        // Written newest first so the order on disk differs from name order, which the tab must
        // restore.
        for (int i = photos - 1; i >= 0; i--) {
            TestSupport.jpeg(new File(profile, NAMES[i]), 64, 48, COLORS[i], 0);
        }
        // Starting the camera screen first sets up the shared Global state the gallery reads.
        TestSupport.startMain();
        gallery = Robolectric.buildActivity(SelfiesActivity.class).setup().get();
        // Both counts must match: the adapter filled by the background load, and the grid's
        // laid-out rows that tap and longPress use.
        waitFor(() -> grid().getAdapter().getCount() == photos && grid().getChildCount() == photos);
    }

    private GridView grid() {
        // The tab is reached through its static instance, so it is the most recently created one.
        return TabPhotos.getInstance().getView().findViewById(R.id.gridView);
    }

    private ChipNavigationBar bar() {
        return TabPhotos.getInstance().getView().findViewById(R.id.navbar);
    }

    private void tapBar(int title) {
        click(bar(), gallery.getString(title));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Titles in adapter order, which is the order the grid shows.
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            titles.add(((ImageItem) grid().getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Left half red, right half blue, with an EXIF date and (unless 0) orientation. */
    private static File twoTone(File file, int orientation, String taken) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // 64x48 painted blue; the next lines paint the left 32 columns red, with a stride of 32
        // for the 32-wide block.
        bitmap.eraseColor(Color.BLUE);
        int[] red = new int[32 * 48];
        Arrays.fill(red, Color.RED);
        bitmap.setPixels(red, 0, 32, 0, 0, 32, 48);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // A null value removes the orientation tag; the date tag is what import derives the new
        // file name from.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation == 0 ? null : String.valueOf(orientation));
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, taken);
        exif.saveAttributes();
        return file;
    }

    private static void swipe(View view, float fromX, float toX) {
        // Down, move and up 10 ms apart at height 100; a fromX above toX swipes left, which the
        // viewer answers with the next photo.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static int shown(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Centre pixel of the bitmap the view currently shows.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void createsProfileAndRefusesAnExistingName() {
        TestSupport.profile("Alice");
        MainActivity main = TestSupport.startMain();
        ProfilesActivity activity = openProfiles("main");

        createProfile(activity, "Bob");
        assertTrue(new File(Global.root_path, "Bob").isDirectory());
        assertEquals("Profile created successfully", ShadowToast.getTextOfLatestToast());
        // The new profile becomes the current one: index 1, after the existing one.
        assertEquals(1, global().profile_index);
        // The camera screen's label follows at once.
        assertEquals("Bob", main.profile_text.getText().toString());
        assertEquals(2, ((GridView) activity.findViewById(R.id.gridView)).getAdapter().getCount());

        // A name already on disk is refused, leaving two profiles.
        createProfile(activity, "Alice");
        assertEquals("Profile already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(2, global().getprofiles().size());
    }

    @Test
    public void listsProfilesWithThumbnailOfLatestPhotoOrPlaceholder() throws Exception {
        TestSupport.profile("Empty");
        File full = TestSupport.profile("Full");
        TestSupport.jpeg(new File(full, NAMES[0]), 64, 48, Color.RED, 0);
        TestSupport.jpeg(new File(full, NAMES[1]), 64, 48, Color.BLUE, 0);
        TestSupport.startMain();
        GridView grid = openProfiles("main").findViewById(R.id.gridView);
        settle();

        // Row 0, the empty profile, shows the animated placeholder; row 1 hides it and shows a
        // thumbnail of its latest photo, the blue one.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.anim_photo).getVisibility());
        View withPhoto = grid.getChildAt(1);
        assertEquals(View.GONE, withPhoto.findViewById(R.id.anim_photo).getVisibility());
        Bitmap thumb = ((BitmapDrawable) ((ImageView) withPhoto.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertTrue(near(Color.BLUE, thumb.getPixel(100, 100)));
        // Only the latest photo gets a thumbnail, written beside it with the .thumb extension.
        assertTrue(new File(full, "IMG_20200102_000000.thumb").exists());
        assertFalse(new File(full, "IMG_20200101_000000.thumb").exists());
    }

    @Test
    public void pickingFromGalleryUpdatesLabelsAndBothTabs() throws Exception {
        File a = TestSupport.profile("A");
        TestSupport.jpeg(new File(a, NAMES[0]));
        TestSupport.jpeg(new File(a, NAMES[1]));
        // An empty .mp4 in the same folder is counted on the Videos tab, not listed as a photo.
        assertTrue(new File(a, "clip.mp4").createNewFile());
        TestSupport.profile("B");
        MainActivity main = TestSupport.startMain();
        // Profile B, which has no photos, is current when the gallery opens, so its tab starts at
        // Photos (0).
        MainActivity.set_profile_index(1);
        gallery = Robolectric.buildActivity(SelfiesActivity.class).setup().get();
        waitFor(() -> "Photos (0)".contentEquals(SelfiesActivity.Photos.getText()));

        ProfilesActivity activity = openProfiles("selfies");
        // Picking A in a chooser opened from the gallery switches profile, updates the labels on
        // both screens and both tab counts, and closes the chooser.
        tap(activity.findViewById(R.id.gridView), 0);
        waitFor(() -> grid().getAdapter().getCount() == 2);

        assertEquals(0, global().profile_index);
        assertEquals("A", main.profile_text.getText().toString());
        assertEquals("A", gallery.profileText.getText().toString());
        assertEquals("Photos (2)", SelfiesActivity.Photos.getText().toString());
        assertEquals("Videos (1)", SelfiesActivity.Videos.getText().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renamesProfile() {
        TestSupport.profile("Old");
        TestSupport.startMain();
        ProfilesActivity activity = openProfiles("main");

        chooseOption(activity, 0, 0);
        // The rename dialog is an AppCompat AlertDialog whose name field is the first child of its
        // custom frame.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((FrameLayout) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("New");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // The folder itself is renamed: the old one is gone.
        assertFalse(new File(Global.root_path, "Old").exists());
        assertTrue(new File(Global.root_path, "New").isDirectory());
        assertEquals("New", ((ProfileItem) ((GridView) activity.findViewById(R.id.gridView)).getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void deletingCurrentProfileRemovesFolderAndFallsBackToFirst() throws Exception {
        TestSupport.profile("A");
        File b = TestSupport.profile("B");
        TestSupport.jpeg(new File(b, NAMES[0]));
        MainActivity main = TestSupport.startMain();
        // B, which holds a photo, is made current before the chooser opens.
        MainActivity.set_profile_index(1);
        ProfilesActivity activity = openProfiles("main");

        // Option 1 on row 1 asks for confirmation; accepting deletes B together with its photo.
        chooseOption(activity, 1, 1);
        clickInLatestDialog("Let's do it");

        assertFalse(b.exists());
        // The current profile falls back to index 0, A, in Global and on the camera screen label.
        assertEquals(0, global().profile_index);
        assertEquals("A", main.profile_text.getText().toString());
        assertEquals(1, ((GridView) activity.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    private static void rename(ProfilesActivity activity, int position, String name) {
        chooseOption(activity, position, 0);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((FrameLayout) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void deletingOrRenamingOtherProfilesKeepsTheCurrentOne() {
        TestSupport.profile("A");
        TestSupport.profile("B");
        TestSupport.profile("C");
        MainActivity main = TestSupport.startMain();
        // C is current.
        MainActivity.set_profile_index(2);
        ProfilesActivity activity = openProfiles("main");

        // Deleting A shifts C from index 2 to 1, yet the current profile stays C.
        chooseOption(activity, 0, 1);
        clickInLatestDialog("Let's do it");
        assertEquals("C", global().getcurrentprofilepath().getName());

        // The list is kept in name order: renaming B to D gives C, D, so row 0 is now C itself.
        rename(activity, 0, "D");
        assertEquals("C", global().getcurrentprofilepath().getName());
        // Renaming the current profile keeps it current under its new name, and the camera screen
        // label follows.
        rename(activity, 0, "E");
        assertEquals("E", global().getcurrentprofilepath().getName());
        assertEquals("E", main.profile_text.getText().toString());
    }

    @Test
    public void firstProfileTakesOverPhotosFromTheRootFolder() throws Exception {
        // Global is set up without any profile folder, and a photo and its thumbnail are placed
        // straight in the root folder.
        Global.initiate(RuntimeEnvironment.getApplication());
        global().getRoot_path().mkdirs();
        File photo = TestSupport.jpeg(new File(Global.root_path, NAMES[0]));
        File thumb = new File(Global.root_path, "IMG_20200101_000000.thumb");
        assertTrue(thumb.createNewFile());
        TestSupport.startMain();

        createProfile(openProfiles("main"), "First");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Migrataion completed!".equals(ShadowToast.getTextOfLatestToast()));

        // The photo is moved, not copied, the root thumbnail is removed, and the new profile is
        // current.
        assertTrue(new File(Global.root_path, "First/" + NAMES[0]).isFile());
        assertFalse(photo.exists());
        assertFalse(thumb.exists());
        assertEquals(0, global().profile_index);
    }

    @Test
    public void photosTabListsPhotosInNameOrderWithThumbnails() throws Exception {
        openGallery(3);

        // Listed in name order although written newest first.
        assertEquals(List.of(NAMES), titles());
        assertEquals("Photos (3)", SelfiesActivity.Photos.getText().toString());
        for (int i = 0; i < 3; i++) {
            // Each photo gets a thumbnail beside it.
            assertTrue(new File(profile, NAMES[i].replace(".jpg", ".thumb")).exists());
            ImageView image = grid().getChildAt(i).findViewById(R.id.image);
            // Sampled at (100,100), so the thumbnail bitmap is larger than the 64x48 photo it
            // shows.
            assertTrue(near(COLORS[i], ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(100, 100)));
        }
    }

    @Test
    public void refreshWhileLoadingListsEachPhotoOnce() throws Exception {
        openGallery(3);
        // Two refreshes back to back, while the first load may still be running, must not list any
        // photo twice once every queued task has run.
        TabPhotos.getInstance().refreshData();
        TabPhotos.getInstance().refreshData();
        idleTasks();
        assertEquals(List.of(NAMES), titles());
    }

    @Test
    public void thumbnailIsWrittenBesideThePhotoAndReused() throws Exception {
        File photo = TestSupport.jpeg(new File(TestSupport.profile("P"), NAMES[0]), 300, 200, Color.RED, 0);
        File thumb = new File(photo.getParent(), "IMG_20200101_000000.thumb");

        // The first call makes the thumbnail and writes it beside the photo; a 300x200 photo gives
        // a thumbnail 200 high.
        assertEquals(200, global().getThumb(photo.getPath()).getHeight());
        assertTrue(near(Color.RED, BitmapFactory.decodeFile(thumb.getPath()).getPixel(100, 100)));
        // Overwriting the photo in blue does not change what getThumb returns while the .thumb
        // file exists: the stored file is reused.
        TestSupport.jpeg(photo, 300, 200, Color.BLUE, 0);
        assertTrue(near(Color.RED, global().getThumb(photo.getPath()).getPixel(100, 100)));
        assertTrue(thumb.delete());
        // Only after the .thumb file is deleted is a new one made from the current photo.
        assertTrue(near(Color.BLUE, global().getThumb(photo.getPath()).getPixel(100, 100)));
    }

    @Test
    public void selectionModeBarSelectsAndDeletesPhotos() throws Exception {
        openGallery(3);

        // A long press enters selection mode with the pressed photo selected: badge 1, the image
        // at half alpha on a coloured background.
        longPress(grid(), 0);
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals("1", bar().getBadgeText(R.id.menu_delete));
        assertEquals(0.5f, grid().getChildAt(0).findViewById(R.id.image).getAlpha(), 0);
        assertEquals(0xff33b5e5, ((ColorDrawable) grid().getChildAt(0).getBackground()).getColor());
        tapBar(R.string.menu_select_all);
        assertEquals("3", bar().getBadgeText(R.id.menu_delete));
        // The time-correction entry is disabled while more than one photo is selected.
        assertFalse(bar().isItemEnabled(R.id.menu_fix_time));
        // Cancel closes the bar and clears every selection.
        tapBar(R.string.menu_cancel);
        assertEquals(View.GONE, bar().getVisibility());
        assertFalse(((ImageItem) grid().getAdapter().getItem(0)).getSelected());

        longPress(grid(), 0);
        // In selection mode a tap adds a photo instead of opening it, so 2 are selected.
        tap(grid(), 2);
        assertEquals("2", bar().getBadgeText(R.id.menu_delete));
        tapBar(R.string.menu_delete);
        // Cancelling the confirmation keeps both photos and the bar; the second delete is
        // confirmed.
        ShadowDialog.getLatestDialog().cancel();
        settle();
        tapBar(R.string.menu_delete);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickInLatestDialog("Let's do it");
        // Deleting runs in the background; the bar closes when it is done.
        waitFor(() -> bar().getVisibility() == View.GONE);

        assertEquals(List.of(NAMES[1]), titles());
        assertFalse(new File(profile, NAMES[0]).exists());
        assertFalse(new File(profile, NAMES[2]).exists());
        assertEquals("Photos (1)", SelfiesActivity.Photos.getText().toString());
    }

    @Test
    public void fixTimeRenamesPhotoToPickedDate() throws Exception {
        openGallery(3);

        longPress(grid(), 0);
        tap(grid(), 2);
        // A second tap on the same photo unselects it, leaving one selected, which enables the
        // time-correction entry.
        tap(grid(), 2);
        tapBar(R.string.menu_fix_time);
        DatePickerDialog dialog = (DatePickerDialog) ((DatePickerFragment) gallery.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // The picker opens at the date in the selected file's name; the month is zero-based.
        assertEquals(List.of(2020, 0, 1), List.of(dialog.getDatePicker().getYear(), dialog.getDatePicker().getMonth(), dialog.getDatePicker().getDayOfMonth()));
        // Picking the fifth day of the same month renames the photo to that day, with a six-digit
        // time after it.
        dialog.updateDate(2020, 0, 5);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();

        String[] names = profile.list((d, name) -> name.endsWith(".jpg"));
        Arrays.sort(names);
        // After sorting, the two untouched photos come first and the renamed one last; the list
        // shows the new names in the same order, and the bar has closed.
        assertEquals(NAMES[1], names[0]);
        assertTrue(names[2], names[2].matches("IMG_20200105_\\d{6}\\.jpg"));
        assertEquals(List.of(names), titles());
        assertEquals(View.GONE, bar().getVisibility());
    }

    @Test
    public void datePickerStartsAtTheDateInTheFileName() {
        // Year, month and day are read from the name, the month zero-based, so the twelfth month
        // gives 11.
        Bundle args = DatePickerFragment.newInstance(new File("IMG_20191231_235959.jpg")).getArguments();
        assertEquals(List.of(2019, 11, 31), List.of(args.getInt("year"), args.getInt("month"), args.getInt("day")));
        // A name without the IMG_ date pattern throws.
        assertThrows(RuntimeException.class, () -> DatePickerFragment.newInstance(new File("holiday.jpg")));
    }

    @Test
    public void viewerSwipesRotatesAndDeletes() throws Exception {
        openGallery(3);
        tap(grid(), 1);
        // Tapping a photo outside selection mode starts the viewer for a result, with the photo's
        // absolute path in "title".
        ShadowActivity.IntentForResult opened = shadowOf(gallery).getNextStartedActivityForResult();
        File photo = new File(profile, NAMES[1]);
        assertEquals(photo.getAbsolutePath(), opened.intent.getStringExtra("title"));

        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, opened.intent).setup();
        // Window focus is delivered as it would be to an activity actually on screen.
        controller.windowFocusChanged(true);
        DetailActivity viewer = controller.get();
        ImageView preview = viewer.findViewById(R.id.imageView);
        waitFor(() -> photo.getAbsolutePath().equals(DetailActivity.currentImagePath));
        assertTrue(near(Color.GREEN, shown(preview)));
        // A swipe left shows the next photo by name, the blue one; a swipe right goes back to the
        // green one.
        swipe(preview, 200, 50);
        waitFor(() -> near(Color.BLUE, shown(preview)));
        swipe(preview, 50, 200);
        waitFor(() -> near(Color.GREEN, shown(preview)));

        // The photo is replaced by a two-tone one, while the thumbnail the gallery made for it
        // still exists.
        twoTone(photo, 0, "2020:01:02 00:00:00");
        File thumb = new File(profile, "IMG_20200102_000000.thumb");
        assertTrue(thumb.exists());
        viewer.findViewById(R.id.rotate).performClick();
        Bitmap rotated = BitmapFactory.decodeFile(photo.getPath());
        // Turning swaps 64x48 to 48x64 and puts the red left half at the bottom and the blue at
        // the top, a quarter turn counter-clockwise; the stale thumbnail is deleted.
        assertEquals(List.of(48, 64), List.of(rotated.getWidth(), rotated.getHeight()));
        assertTrue(near(Color.BLUE, rotated.getPixel(24, 4)));
        assertTrue(near(Color.RED, rotated.getPixel(24, 60)));
        assertFalse(thumb.exists());
        // Under Robolectric a decode racing with the delete would re-create the file: let the
        // viewer show the turned photo first, as a user would see it.
        waitFor(() -> preview.getDrawable().getIntrinsicHeight() > preview.getDrawable().getIntrinsicWidth());

        // Delete removes the file and ends the viewer with RESULT_OK; passing that result to the
        // gallery makes it reload without the photo.
        viewer.findViewById(R.id.delete).performClick();
        assertFalse(photo.exists());
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        shadowOf(gallery).receiveResult(opened.intent, Activity.RESULT_OK, null);
        waitFor(() -> titles().equals(List.of(NAMES[0], NAMES[2])));
        assertEquals("Photos (2)", SelfiesActivity.Photos.getText().toString());
    }

    @Test
    public void importsPickedImagesUprightAndSkipsTakenNames() throws Exception {
        openGallery(1);
        // The picker lists the public DCIM folder, where the four files are placed.
        File camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // One photo carries an EXIF quarter turn; another has the same EXIF time as the photo
        // already in the profile.
        twoTone(new File(camera, "turned.jpg"), ExifInterface.ORIENTATION_ROTATE_90, "2021:02:03 04:05:06");
        twoTone(new File(camera, "same_time.jpg"), 0, "2020:01:01 00:00:00");
        twoTone(new File(camera, "later.jpg"), 0, "2022:01:01 10:00:00");
        twoTone(new File(camera, "earlier.jpg"), 0, "2019:01:01 10:00:00");

        SelfiesActivity.importfab.performClick();
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        Pix picker = Robolectric.buildActivity(Pix.class, pick).setup().get();
        // The picker's file list is the second child of its root layout.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        for (int i = 0; i < list.getCount(); i++) {
            // Every entry from the DCIM folder is selected; entries elsewhere are left alone.
            if (((File) list.getItemAtPosition(i)).getParentFile().equals(camera)) {
                list.performItemClick(null, i, i);
            }
        }
        click(picker.getWindow().getDecorView(), "Done");
        // The picker's result is handed to the gallery as if the picker had returned to it.
        shadowOf(gallery).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The copy whose EXIF time matches the existing photo would get the same name, so it is
        // skipped with this toast.
        assertEquals("file already exists", ShadowToast.getTextOfLatestToast());
        waitFor(() -> titles().size() == 4);
        // Each copy is named IMG_ plus the digits of its EXIF date and time, and all are listed in
        // name order around the old photo.
        assertEquals(List.of("IMG_20190101_100000.jpg", NAMES[0], "IMG_20210203_040506.jpg", "IMG_20220101_100000.jpg"), titles());
        assertEquals(4, profile.list((d, name) -> name.endsWith(".jpg")).length);
        assertEquals("Photos (4)", SelfiesActivity.Photos.getText().toString());
        File copy = new File(profile, "IMG_20210203_040506.jpg");
        // The turned photo is stored upright: 48 wide, red on top where the EXIF quarter turn puts
        // the left half, with its orientation tag set to normal.
        Bitmap upright = BitmapFactory.decodeFile(copy.getPath());
        assertEquals(48, upright.getWidth());
        assertTrue(near(Color.RED, upright.getPixel(24, 4)));
        assertTrue(near(Color.BLUE, upright.getPixel(24, 60)));
        assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(copy.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void importsJpgFilesOfAChosenFolder() throws Exception {
        openGallery(1);
        File folder = new File(Environment.getExternalStorageDirectory(), "Old photos");
        twoTone(new File(folder, "trip/beach.JPG"), 0, "2019:07:08 09:10:11");
        twoTone(new File(folder, "skipped.jpeg"), 0, "2019:07:09 09:10:11");
        twoTone(new File(folder, "home.jpg"), 0, "2021:07:08 09:10:11");

        int toasts = ShadowToast.shownToastCount();
        // A long press opens a folder chooser instead of the photo picker.
        SelfiesActivity.importfab.performLongClick();
        FilePickerDialog chooser = (FilePickerDialog) ShadowDialog.getLatestDialog();
        // The chooser is rooted at /mnt, outside the test's storage: browse to the folder directly.
        chooser.navigate(folder);
        click(chooser.getWindow().getDecorView(), "Select");
        // The folder is searched down into its subfolder, matching .jpg in either case and
        // skipping .jpeg.
        waitFor(() -> titles().size() == 3);

        assertEquals(List.of("IMG_20190708_091011.jpg", NAMES[0], "IMG_20210708_091011.jpg"), titles());
        assertEquals(3, profile.list((d, name) -> name.endsWith(".jpg")).length);
        assertEquals("Import successful!", ShadowToast.getTextOfLatestToast());
        // One toast for the whole import.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void importOfAMissingFileIsReportedUnsuccessful() throws Exception {
        openGallery(1);
        // A path that does not exist, handed in as the picker's result with request code 911.
        ArrayList<String> picked = new ArrayList<>(List.of(new File(profile.getParentFile(), "gone.jpg").getPath()));
        gallery.onActivityResult(911, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Pix.IMAGE_RESULTS, picked));
        idleTasks();
        // The failure is reported by toast, and the list is unchanged.
        assertEquals("Import unsuccessful!", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(NAMES[0]), titles());
    }
}
