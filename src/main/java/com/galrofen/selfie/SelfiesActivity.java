/*
 * Runs the selfie screen: a two-tab pager of photos and videos, a profile label that opens the
 * profile list, and three floating buttons for making a video, importing images and opening
 * backup. Images come in from the Pix picker, whose paths arrive in onActivityResult, or from a
 * chosen folder that traverse walks. Both routes name a target in the current profile folder and
 * hand each source and target pair to a fileCopy task. Each task copies the bytes, or writes an
 * upright JPEG when EXIF says the image is rotated, then registers the file and adds it to the
 * photos tab. The photo list is reloaded in onStart and decides whether the import and video
 * buttons may proceed.
 */
package com.galrofen.selfie;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.ViewPager;

import com.developer.filepicker.model.DialogConfigs;
import com.developer.filepicker.model.DialogProperties;
import com.developer.filepicker.view.FilePickerDialog;
import com.fxn.pix.Options;
import com.fxn.pix.Pix;
import com.fxn.utility.ImageQuality;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.shashank.sony.fancygifdialoglib.FancyGifDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.listener.AnimationListener;

public class SelfiesActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

    /**
     * Set to the most recently created activity in onCreate; getInstance returns null before any
     * onCreate has run.
     */
    private static SelfiesActivity instance;
    private TabLayout tabLayout;
    TextView profileText = null;
    Context context = null;
    /**
     * Photos is tab 0 and Videos is tab 1. These static tab, button and adapter fields are filled
     * in onCreate and can be read by other classes.
     */
    public static TabLayout.Tab Photos;
    public static TabLayout.Tab Videos;
    public static FloatingActionButton videofab;
    public static FloatingActionButton importfab;
    public static FloatingActionButton syncfab;
    public static Pager adapter;
    private ViewPager viewPager;
    /**
     * Image files of the current profile, reloaded in each onStart. The button handlers use only
     * its length, to require at least one photo before importing or making a video.
     */
    private File[] images;
    /**
     * Counts of copy tasks started and finished, both changed only on the main thread. They are
     * never reset, so the success toast compares running totals: after 3 started and 3 finished it
     * shows, and with 4 started it waits for the fourth.
     */
    int totalImports = 0;
    int finishedImports = 0;
    /**
     * Reselect counts by tab position, index 0 for Photos and 1 for Videos, used by
     * onTabReselected.
     */
    int[] tabReselectCounts = {0,0};


    public static SelfiesActivity getInstance(){
        return instance;
    }

    /**
     * Gives the last-modified time of the resource behind a connection: for a jar URL the time
     * stored in its jar entry, otherwise the connection's own last-modified value.
     */
    private static long getLastModified(URLConnection conn) throws IOException {
        if (conn instanceof JarURLConnection) {
            return((JarURLConnection)conn).getJarEntry().getTime();
        }
        else {
            return conn.getLastModified();
        }
    }

    /**
     * Receives the folder picker result. In single-selection mode only the first path is used, and
     * the whole tree under it is imported.
     */
    private void onFolderSelected(String[] selection) {
        Log.i("folderpicking", selection[0]);
        File file = new File(selection[0]);
        traverse(file);
    }

    /**
     * Opens the profile list and passes "selfies" under the "activity" extra.
     */
    private void openProfiles(View v){
        Intent pro = new Intent(SelfiesActivity.this,ProfilesActivity.class);
        pro.putExtra("activity","selfies");
        startActivity(pro);
    }

    /**
     * Short-press handler for the import button. It opens the Pix picker for up to 10 images when
     * at least one photo exists, otherwise a dialog whose buttons add no action. Picked paths come
     * back to onActivityResult under request code 911.
     */
    private void pickImages(View v){
        // showAd is called before the photo check, so it runs even when only the dialog appears.
        Global.getInstance(context).showAd();
        if (images.length > 0){
            Pix.start(this, Options.init().setRequestCode(911) //Request code for activity results
                    .setCount(10) //Number of images to restict selection count
                    .setFrontfacing(true) //Front Facing camera on start
                    .setImageQuality(ImageQuality.HIGH) //Image Quality
                    .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).setPath("/pix/images"));
        }else {
            new FancyGifDialog.Builder(this)
                    .setTitle("You don't have any photos")
                    .setMessage("To be able to import, you need to have at least 1 photo here")
                    .setNegativeBtnText("Cancel")
                    .setPositiveBtnBackground(Global.getInstance(context).hexColor(Global.getInstance(context).theme_color))
                    .setPositiveBtnText("Ok")
                    .setNegativeBtnBackground("#FFA9A7A8")
                    .setGifResource(R.drawable.camera)      //Pass your Gif here
                    .isCancellable(true)
                    .OnPositiveClicked(() -> {

                    })
                    .OnNegativeClicked(() -> {
                    })
                    .build();
        }
    }

    /**
     * Plays three showcase hints in turn, for the import, sync and video buttons. Each one is
     * started from the exit animation of the one before, so they appear one after another.
     * Exceptions while building the first hint are swallowed here.
     */
    private void showGuides(){
        try {
            new FancyShowCaseView.Builder(this)
                    .focusOn(importfab)
                    .title("You can import photos from your phone gallery here\n\n*Short Press for few images \n\n*Long Press for forlder")
                    .enableAutoTextPosition()
                    .animationListener(new AnimationListener() {
                        @Override
                        public void onEnterAnimationEnd() {

                        }

                        @Override
                        public void onExitAnimationEnd() {
                            new FancyShowCaseView.Builder(SelfiesActivity.this)
                                    .focusOn(syncfab)
                                    .title("You can sync your photos with Google Drive here")
                                    .enableAutoTextPosition()
                                    .animationListener(new AnimationListener() {
                                        @Override
                                        public void onEnterAnimationEnd() {

                                        }

                                        @Override
                                        public void onExitAnimationEnd() {
                                            new FancyShowCaseView.Builder(SelfiesActivity.this)
                                                    .focusOn(videofab)
                                                    .title("When you have enough photos, you can make videos here")
                                                    .enableAutoTextPosition()
                                                    .animationListener(new AnimationListener() {
                                                        @Override
                                                        public void onEnterAnimationEnd() {

                                                        }

                                                        @Override
                                                        public void onExitAnimationEnd() {

                                                        }
                                                    })
                                                    .build().show();
                                        }
                                    })
                                    .build().show();
                        }
                    })
                    .build().show();
        } catch (Exception e) {
        }
    }

    /**
     * Calls showAd and opens BackupActivity with no photo check, unlike the import and video
     * buttons.
     */
    private void openBackup(View v){
        Global.getInstance(context).showAd();
        startActivity(new Intent(context, BackupActivity.class));
    }

    /**
     * Enters VideoActivity only when the profile has at least one photo; showAd is called only on
     * that path.
     */
    private void openVideoWizard(View v){
        if (images.length > 0){
            Global.getInstance(context).showAd();
            startActivity(new Intent(context, VideoActivity.class));
        }else {
            new FancyGifDialog.Builder(this)
                    .setTitle("You don't have any photos")
                    .setMessage("To be able to enter the video wizard, you need to first take some shots and add them here")
                    .setNegativeBtnText("Cancel")
                    .setPositiveBtnBackground(Global.getInstance(context).hexColor(Global.getInstance(context).theme_color))
                    .setPositiveBtnText("Ok")
                    .setNegativeBtnBackground("#FFA9A7A8")
                    .setGifResource(R.drawable.camera)      //Pass your Gif here
                    .isCancellable(true)
                    .OnPositiveClicked(() -> {

                    })
                    .OnNegativeClicked(() -> {

                    })
                    .build();
        }
    }

    /**
     * Long-press handler for the import button. It lets the user pick one directory under /mnt,
     * and every .jpg below it is imported through onFolderSelected. It returns true in both
     * branches, so the long press is consumed and the short-press picker does not also open.
     */
    private boolean pickFolder(View v){
        if (images.length > 0){
            DialogProperties properties = new DialogProperties();
            properties.selection_mode = DialogConfigs.SINGLE_MODE;
            properties.selection_type = DialogConfigs.DIR_SELECT;
            properties.root = new File("/mnt");
            properties.error_dir = new File("/mnt");
            properties.offset = new File("/mnt");
            properties.extensions = null;

            FilePickerDialog dialog = new FilePickerDialog(this, properties);
            dialog.setTitle("Select a Folder");


            // The method reference receives the chosen paths once the user confirms a directory.
            dialog.setDialogSelectionListener(this::onFolderSelected);

            dialog.show();
        }else {
            new FancyGifDialog.Builder(this)
                    .setTitle("You don't have any photos")
                    .setMessage("To be able to import, you need to have at least 1 photo here")
                    .setNegativeBtnText("Cancel")
                    .setPositiveBtnBackground(Global.getInstance(context).hexColor(Global.getInstance(context).theme_color))
                    .setPositiveBtnText("Ok")
                    .setNegativeBtnBackground("#FFA9A7A8")
                    .setGifResource(R.drawable.camera)      //Pass your Gif here
                    .isCancellable(true)
                    .OnPositiveClicked(() -> {

                    })
                    .OnNegativeClicked(() -> {

                    })
                    .build();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Clipdata","result code =" + resultCode);
        Log.i("Clipdata","request code =" + requestCode);
        // 911 is the request code passed to Pix in pickImages.
        // Results from any other request are ignored.
        if ( resultCode == RESULT_OK &&  requestCode == 911) {
            Log.i("ImagePicker","I am here bitch!");
            // Pix returns the chosen images as a list of file paths.
            ArrayList<String> returnValue = data.getStringArrayListExtra(Pix.IMAGE_RESULTS);
            for (int i=0;i<returnValue.size();i++) {
                Log.i("ImagePicker","item " + i + ": "+returnValue.get(i));
                File file = new File(returnValue.get(i));

                // The target is IMG_ plus Global's timestamp for the source, inside the current
                // profile folder. Two sources with the same timestamp map to one name, and the
                // exists check below skips the second.
                File outputfile = new File(Global.getInstance(context).getcurrentprofilepath() + File.separator + "IMG_" + Global.getInstance(context).getTimestamp(file) + ".jpg");

                try {
                    // The fileCopy constructor opens the output stream, which creates the file at
                    // once. A later item in the same batch with the same name therefore also lands
                    // in this branch. If either file cannot be opened, the constructor throws here
                    // and the failure toast shows.
                    if (outputfile.exists()) {
                        Toast.makeText(context, "file already exists", Toast.LENGTH_SHORT).show();
                    } else {
                        // The copy runs on a background task, which registers the file with
                        // the gallery and adds it to the grid when done.
                        new fileCopy(file, outputfile).execute();
                    }
                }catch (Exception e){
                    Toast.makeText(context,"Import unsuccessful!",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes after any reverse activity transition instead of finishing at once.
        this.finishAfterTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first, so getInstance returns this activity from here on.
        instance = this;
        // Android requires window features to be requested before setContentView adds content, so
        // this order must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this;
        setContentView(R.layout.activity_selfies);
        profileText = findViewById(R.id.profile_text);
        // The profile folder name titles the screen. An empty list, an out-of-range index or any
        // other failure falls back to the default title string.
        try {
            String title = Global.getInstance(context).getprofiles().get(Global.getInstance(context).profile_index).getFile().getName();
            profileText.setText(title);
        }catch (Exception e){
            profileText.setText(getResources().getString(R.string.selfies_activity_title));
        }
        profileText.setOnClickListener(this::openProfiles);
        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("Photos"));
        tabLayout.addTab(tabLayout.newTab().setText("Videos"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Tab order fixes the indexes used elsewhere: 0 is Photos and 1 is Videos, and the pager
        // is built with the tab count of 2.
        Photos = tabLayout.getTabAt(0);
        Videos = tabLayout.getTabAt(1);
        tabLayout.setBackgroundColor(Global.getInstance(context).theme_color);
        viewPager = findViewById(R.id.pager);
        adapter = new Pager(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Tab selection moves the pager and page selection selects the tab, so both stay in step
        // whichever one the user touches.
        tabLayout.addOnTabSelectedListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The static button fields read here are assigned later in onCreate; they are read
                // only when a page is selected.
                tabLayout.getTabAt(position).select();
                // The three buttons act on photos, so they show only on page 0.
                if (position == 0){
                    videofab.show();
                    importfab.show();
                    syncfab.show();
                }else{
                    videofab.hide();
                    importfab.hide();
                    syncfab.hide();
                }
            }
        });
        videofab = findViewById(R.id.video_preview);
        videofab.setOnClickListener(this::openVideoWizard);
        importfab = findViewById(R.id.image_import);
        // A long press opens the folder picker and a short press opens the multi-image picker.
        importfab.setOnLongClickListener(this::pickFolder);
        importfab.setOnClickListener(this::pickImages);
        syncfab = findViewById(R.id.drive_sync);
        syncfab.setOnClickListener(this::openBackup);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause and set again at the end of onResume, so the flag tracks whether this
        // screen is in the foreground.
        Global.getInstance(context).isForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The theme colour is reapplied on every resume, so a change made while away shows on
            // return.
            final int themeColor = Global.getInstance(context).theme_color;
            FloatingActionButton videopreview = findViewById(R.id.video_preview);
            if (videopreview != null){
                videopreview.setBackgroundTintList(ColorStateList.valueOf(themeColor));

            }
            FloatingActionButton ib = findViewById(R.id.image_import);
            if (ib != null){
                ib.setBackgroundTintList(ColorStateList.valueOf(themeColor));
            }
            FloatingActionButton sync = findViewById(R.id.drive_sync);
            if (sync != null){
                sync.setBackgroundTintList(ColorStateList.valueOf(themeColor));
            }
            TextView profile_tw = findViewById(R.id.profile_text);
            // A rounded rectangle with a 20 px radius in the theme colour becomes the profile
            // label background.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(20);
            shape.setColor(themeColor);
            profile_tw.setBackground(shape);
            // Set last, so it stays false if any step above throws.
            Global.getInstance(context).isForeground = true;
        } catch (Exception e) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            Log.i("Firsttime",String.valueOf(Global.getInstance(context).pref.getBoolean("first_run_selfies",true)));

            // The first-run flag defaults to true and is written false after the guide starts, so
            // the guide plays once. showGuides swallows its own exceptions, so the reset to true
            // below runs only if the preference write itself throws.
            if (Global.getInstance(context).pref.getBoolean("first_run_selfies",true)) {
                Log.i("Firsttime","I am in first run section");
                try {
                    showGuides();
                    Global.getInstance(context).pref.edit().putBoolean("first_run_selfies", false).apply();
                } catch (Exception e) {
                    Global.getInstance(context).pref.edit().putBoolean("first_run_selfies", true).apply();
                }
            }
        }catch (Exception e){

        }
        // Reloaded on every start, so the photo-count checks reflect changes made in other
        // screens.
        images = Global.getInstance(context).getimagefiles();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int pos = tab.getPosition();
        // A fresh selection restarts that tab's reselect count.
        tabReselectCounts[pos] = 0;
        viewPager.setCurrentItem(pos);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Counts only while the pager already shows the tab. On Photos the grid scrolls to top
        // once the count passes 1: a count of 1 does nothing, and 2 or more scrolls, provided
        // TabPhotos has an instance.
        if (viewPager.getCurrentItem() == tab.getPosition()){
            tabReselectCounts[tab.getPosition()]++;
            if (tab.getText().toString().startsWith("Photos")&tabReselectCounts[tab.getPosition()]>1&&TabPhotos.getInstance()!=null){
                TabPhotos.getInstance().scrolltotop();
            }

        }
    }

    /**
     * Background task that copies one image into the profile folder and straightens it when EXIF
     * says it is rotated. AsyncTask.execute runs tasks one after another on a shared serial
     * executor, so a folder import copies files one at a time.
     */
    private class fileCopy extends AsyncTask<Void, Integer, Void> {

        private InputStream in;
        private OutputStream out;
        private File infile;
        private File outfile;

        /**
         * Opens both streams at once, so a missing or unwritable file fails in the caller rather
         * than in the background. The output file exists from this point.
         */
        public fileCopy(File infile, File outfile) throws IOException {
            this.in = new FileInputStream(infile);
            this.infile = infile;
            this.out = new FileOutputStream(outfile);
            this.outfile = outfile;
        }

        /**
         * Stream-only form: infile and outfile stay null, so doInBackground skips the EXIF read
         * and always takes the plain copy path.
         */
        public fileCopy(InputStream in, OutputStream out) {
            try {
                this.in = in;
                this.out = out;
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread inside execute(), so every task of one batch is counted
            // before any onPostExecute can run.
            totalImports++;
        }

        @Override
        protected Void doInBackground(Void... params) {

            ExifInterface ei = null;

            try {

                // EXIF is read from the path, not from the stream, so the stream is still at its
                // start for the copy or decode below. A failed read leaves ei null, which selects
                // the plain copy.
                if (this.infile != null) {
                    ei = new ExifInterface(infile.getAbsolutePath());
                    Log.d("Filecopy", "ei is null: " + (ei == null) + " and rotation: " + ei.getRotationDegrees());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // With no rotation, raw bytes are copied in 1 KB chunks until read returns no more
            // bytes or the task is cancelled.
            if (ei == null || ei.getRotationDegrees()==0) {
                Log.d(
                        "Filecopy",
                        "ei is null: " + (ei == null) + " or rotation is zero");
                try {
                    int read;
                    byte[] buffer = new byte[1024];

                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);

                        publishProgress((int) (((float) read / (float) in.available()) * 100.0f));

                        if (isCancelled()) {
                            break;
                        }

                    }

                    in.close();
                    out.close();

                } catch (Exception e) {
                    Log.d("Filecopy", "Error in file buffer copy");
                }
            } else {
                // For a rotated source, the whole image is decoded, rotated by the EXIF angle and
                // re-encoded. With 90 degrees, a 4000x3000 bitmap becomes 3000x4000.
                Bitmap image = BitmapFactory.decodeStream(in);
                Matrix matrix = new Matrix();
                matrix.postRotate(ei.getRotationDegrees());
                
                if (image != null) {
                    Log.d("Filecopy",
                            "Image rotation: " + ei.getRotationDegrees());
                    image = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
                            image.getHeight(), matrix, true);
                    // Quality 100 keeps re-encoding loss as small as JPEG allows, though the
                    // pixels are re-encoded rather than copied.
                    image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    
                    try {
                        in.close();
                        out.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    try {
                        if (outfile != null) {
                            Log.d("Filecopy", "Resetting EXIF");
                            // The pixels are now upright, so the orientation tag is set to normal
                            // and readers apply no further rotation.
                            ExifInterface exif = new ExifInterface(outfile.getAbsolutePath());
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                            exif.saveAttributes();
                            Log.d("Filecopy", "Resetting EXIF success");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    // decodeStream gives null when the data cannot be decoded as an image, and
                    // this fallback then writes the bytes through unchanged, read again from the
                    // start of the source because decodeStream has consumed the stream.
                    Log.d("Filecopy", "Image is null");
                    try {
                        in.close();
                        in = new FileInputStream(infile);
                        int read;
                        byte[] buffer = new byte[1024];

                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);

                            publishProgress((int) (((float) read / (float) in
                                    .available()) * 100.0f));

                            if (isCancelled()) {
                                break;
                            }

                        }
                        
                        in.close();
                        out.close();
                    } catch (Exception e) {
                        Log.d("Filecopy", "Error in file buffer copy");
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Void result) {
            // Each finished copy adds the file that it copied. The success toast shows once the
            // last queued copy has finished.
            finishedImports++;
            // Adds the target file to the system gallery and to the photos grid.
            Global.getInstance(context).galleryAddPic(context, outfile);
            TabPhotos.getInstance().addfile(outfile);
            if (finishedImports == totalImports){
                Toast.makeText(context,"Import successful!",Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Depth-first walk of a directory tree that starts a copy for each file ending in .jpg,
     * matched case-insensitively, so photo.JPG is included. A directory that does not exist does
     * nothing.
     */
    public void traverse(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // listFiles() returns null for unreadable directories
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; ++i) {
                File file = files[i];
                if (file.isDirectory()) {
                    traverse(file);
                } else {
                    // Only .jpg files are imported
                    if (file != null && file.getAbsolutePath().toLowerCase().endsWith(".jpg")) {
                        Log.i("folderpicking", "File path: " + file.getAbsolutePath());
                        // Same naming and duplicate rule as onActivityResult: IMG_ plus the source
                        // timestamp, inside the current profile folder.
                        File outputfile = new File(Global.getInstance(context).getcurrentprofilepath() + File.separator + "IMG_" + Global.getInstance(context).getTimestamp(file) + ".jpg");
                        try {
                            if (outputfile.exists()) {
                                // Each duplicate in the tree shows its own toast, and the walk
                                // goes on with the next file.
                                Toast.makeText(context, "file already exists", Toast.LENGTH_SHORT).show();
                            } else {
                                new fileCopy(file, outputfile).execute();
                            }
                        }catch (Exception e){
                            Toast.makeText(context,"Import unsuccessful!",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }
}
