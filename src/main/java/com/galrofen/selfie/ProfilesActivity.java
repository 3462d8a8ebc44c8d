/*
 * Shows the user's profiles as a grid of thumbnails and lets the user pick, create, rename and
 * delete them. The profile list comes from Global.getprofiles() and is copied into profileItems,
 * which the grid adapter shares, so each change on disk is followed by refreshList() to rebuild
 * the items and redraw the grid. Picking, renaming, creating or deleting a profile also updates
 * the current selection through MainActivity.set_profile_index and set_profile_name. When loose
 * images sit in the root folder and a profile exists, Migrate_selfies moves them into the current
 * profile on a background thread. Ads load in onStart unless Global's premium flag is set.
 */
package com.galrofen.selfie;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aniket.mutativefloatingactionbutton.MutativeFab;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.shashank.sony.fancygifdialoglib.FancyGifDialog;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

public class ProfilesActivity extends AppCompatActivity {
    private ProfileGridViewAdapter gridAdapter;
    /**
     * Shared by reference with gridAdapter. It is cleared and refilled in place and then the
     * adapter is notified, so assigning a new list here would leave the grid showing the old one.
     */
    private ArrayList<ProfileItem> profileItems = new ArrayList<>();
    Context context;
    /**
     * Latest profile list from Global.getprofiles(). refreshList replaces it, while
     * reloadOnRefresh reuses it as it is.
     */
    ArrayList<ProfileItem> profiles;
    /**
     * Passed to getProfileThumb for each profile. onCreate sets it to null each time the activity
     * is created.
     */
    static Bitmap placeholderBitmap ;
    /**
     * Grid position of the last long-pressed profile. The delete option reads it to pick the
     * profile and to shift the current profile index.
     */
    int selectedIndex = 0;
    View selectedView;
    private String m_Text = "";
    /**
     * Records which screen opened this one, taken from the "activity" intent extra.
     * onProfileClicked acts only on "main" and "selfies".
     */
    String sourceActivity = "main";
    TextView profileText = null;
    TextView firstHintText;
    TextView secondHintText;
    AdView adView;
    GifImageView animPhoto;

    /**
     * Offers to move images from the root folder into a profile. The dialog appears only when the
     * root holds at least one image file and at least one profile exists, and its OK button starts
     * Migrate_selfies. Both counts are read fresh from Global on every call.
     */
    private void checkfirst() {

        int max_profiles = Global.getInstance(context).getprofiles().size();
        boolean has_pics = Global.getInstance(context).getrootimagefiles().length >0;
        System.out.println("Has pics:"+has_pics);
        System.out.println("Max_profiles: "+max_profiles);
        if(has_pics &  max_profiles>0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("First Profile");

            builder.setMessage("This is the first profile you're making. All your current photos will be moved to this profile");
            builder.setPositiveButton("OK", (dialog, which) -> startMigration(dialog, which)).show();
        }
    }

    /**
     * Turns each entry of profiles into a ProfileItem holding a thumbnail and the folder name, and
     * appends it to profileItems in the same order, so grid position i matches profiles index i.
     * The caller must clear profileItems first. Any exception stops the loop silently and keeps
     * the items already added.
     */
    private void getData() {
        if(profiles.size()==0)
            return;
        String profilePath, profileName;
        int index = 0;
        try {
            for (; index < profiles.size(); index++) {

                profilePath = profiles.get(index).getFile().getAbsolutePath();
                profileName = profiles.get(index).getFile().getName();

                profileItems.add(
                        new ProfileItem(Global.getInstance(context).getProfileThumb(profilePath,index,placeholderBitmap), profileName)
                );
                System.out.println(index+" - "+profileName);
            }
        } catch (Exception e) {
        }
    }

    private void startMigration(DialogInterface dialog, int which) {
        try {
            new Migrate_selfies().execute();
        } catch (Exception e) {
            Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();

            System.out.println(e.getMessage());
        }
    }

    /**
     * Renames the profile folder to the typed text inside the same parent folder, then keeps the
     * current selection on the same profile by name. A failed rename or an existing target name
     * only shows a toast, and the list is still refreshed.
     */
    private void renameProfile( EditText input, String profilePath,DialogInterface dialog, int which){
        m_Text = input.getText().toString();
        try {
            File source = new File(profilePath);
            // Keeps everything up to and including the last separator and appends the new name.
            // For example, "/root/Selfies/Old" with input "New" becomes "/root/Selfies/New".
            File dest = new File(source.getAbsolutePath().substring(0, (source.getAbsolutePath().lastIndexOf(File.separator)) + File.separator.length()) + m_Text);
            File current = Global.getInstance(context).getcurrentprofilepath();

            System.out.println(dest.getAbsolutePath());
            // Because of short-circuit order, renameTo is tried only when the source exists and
            // the target does not. If the source is already gone, no rename happens and the code
            // falls through to reselection.
            if (source.exists() && (dest.exists() || !source.renameTo(dest)))
                Toast.makeText(context, "Profile could not be renamed", Toast.LENGTH_SHORT).show();
            else if (current != null) {
                // The list is in name order: find the current profile again under its new place.
                MainActivity.set_profile_index(source.equals(current) ? m_Text : current.getName());
                MainActivity.getInstance().set_profile_name(context);
            }

            refreshList();
        } catch (Exception e) {
            Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes the profile folder with its contents, then keeps the current profile index in step
     * with the shortened list. This relies on selectedIndex still holding the deleted item's
     * position. Nothing changes on screen when the delete fails.
     */
    private void deleteProfile(ProfileItem profile){
        if (deleteRecursive(profile.getFile())) {

            // Deleting the current profile falls back to index 0. Deleting one before it shifts
            // the index down, for example current 3 and deleted 1 gives 2. Deleting one after it
            // needs no change.
            if(Global.getInstance(context).profile_index== selectedIndex)
            {
                MainActivity.set_profile_index(0);
                MainActivity.getInstance().set_profile_name(context);
            }
            else if(Global.getInstance(context).profile_index > selectedIndex)
            {
                MainActivity.set_profile_index(Global.getInstance(context).profile_index - 1);
                MainActivity.getInstance().set_profile_name(context);
            }
            refreshList();

        } else {
            System.out.println("could not delete profile" + profile.getFile().getAbsolutePath());
        }
    }

    /**
     * Handles the long-press menu. which is 0 for Rename and 1 for Delete, matching the order of
     * the options array built in onProfileLongClicked; any other value does nothing.
     */
    private void onProfileOptionSelected(String profilePath, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Rename");

                builder.setMessage("Choose a new name");
                final EditText input = new EditText(this.context);

                // Specify the type of input expected
                input.setInputType(InputType.TYPE_CLASS_TEXT);

                builder.setView(input);

                builder.setPositiveButton("Rename", (dialog1, which1) -> renameProfile(input, profilePath, dialog1, which1));
                builder.setNegativeButton("Cancel", (dialog12, which12) -> dialog12.cancel());

                builder.show();
                break;
            case 1:

                // Taken from this activity's profiles list at the long-pressed position, which
                // follows the same order the grid showed after the last refresh.
                ProfileItem profile = profiles.get(this.selectedIndex);
                new FancyGifDialog.Builder(this)
                        .setTitle("Delete")
                        .setMessage("Do you want to delete " + profile.getFile().getName()+" project ? \n\nNote that this action cannot be undone!")
                        .setNegativeBtnText("No thanks")
                        .setPositiveBtnBackground(Global.getInstance(context).hexColor(Global.getInstance(context).theme_color))
                        .setPositiveBtnText("Let's do it")
                        .setNegativeBtnBackground("#FFA9A7A8")
                        .setGifResource(R.drawable.delete_gif)
                        .isCancellable(true)
                        .OnPositiveClicked(() -> deleteProfile(profile))
                        .OnNegativeClicked(() -> {
                        })
                        .build();

                break;
        }

    }

    /**
     * Creates a folder named by the typed text under Global.root_path, creating the root first if
     * needed. It then passes the new name to set_profile_index and refreshes the grid. On a
     * duplicate name or a failed mkdir it shows a toast and returns with the dialog still open, so
     * the name can be changed. The dialog is dismissed only on success.
     */
    private void createProfile(EditText input, AlertDialog dialog, View clickedView) {
        m_Text = input.getText().toString();
        try {

            Global.getInstance(context).getRoot_path();
            // Used only for the log line below.
            File picturesDirectory = new File(Global.root_path.getParent());

            Log.i("Rootpath", "Photos directory exists = " + picturesDirectory.exists());

            if (!Global.root_path.exists()) {
                Log.i("Rootpath", "Root does not exist, making it");
                Log.i("Rootpath", "Path is: " + Global.root_path.getAbsolutePath() + ", result is: " + Global.root_path.mkdir());
            }
            String dir_path = Global.root_path.getPath() + File.separator + m_Text; //root directory
            File profileDirectory = new File(dir_path);
            if (profileDirectory.exists()) {
                Toast.makeText(context, "Profile already exists", Toast.LENGTH_SHORT).show();
                return;
            }
            Log.i("Rootpath", "profile does not exist, making it");
            Log.i("Rootpath", "profile Path is: " + profileDirectory.getAbsolutePath() + ", result is " + profileDirectory.mkdir());
            // The result of mkdir is only logged, so success is judged by whether the folder is
            // now a directory.
            if (!profileDirectory.isDirectory()) {
                Toast.makeText(context, "Profile could not be created", Toast.LENGTH_SHORT).show();
                return;
            }

            // Runs after the new folder exists, so the profile count it reads already includes
            // this profile.
            checkfirst();

            // Selects the profile by name, because its position in the list is not known here.
            MainActivity.set_profile_index(m_Text);
            MainActivity.getInstance().set_profile_name(context);
            refreshList();
            dialog.dismiss();

            Toast.makeText(context, "Profile created successfully", Toast.LENGTH_SHORT).show();


        } catch (Exception e) {
            Toast.makeText(context, "Something went wrong: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Re-reads the profiles from Global, rebuilds profileItems, redraws the grid and then toggles
     * the empty-state views. It uses gridAdapter and the hint and animation views, so onCreate
     * must assign them before the first call.
     */
    private void refreshList() {
        profiles = Global.getInstance(this.context).getprofiles();
        Log.i("methodCalled" , "Count="+profiles.size());
        profileItems.clear();
        getData();
        gridAdapter.notifyDataSetChanged();

        // With no profiles left, the hints and animation are shown, and MainActivity's profile
        // label is reset to its default text and hidden.
        if (profiles.size() == 0) {
            animPhoto.setVisibility(View.VISIBLE);
            firstHintText.setVisibility(View.VISIBLE);
            secondHintText.setVisibility(View.VISIBLE);
            MainActivity.getInstance().profile_text.setText(R.string.main_activity_profilename);
            MainActivity.getInstance().profile_text.setVisibility(View.GONE);
        } else {
            firstHintText.setVisibility(View.INVISIBLE);
            secondHintText.setVisibility(View.INVISIBLE);
            animPhoto.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds the grid from the profiles already held, without asking Global again, so folders
     * changed outside this screen appear only after refreshList runs. It stops the spinner before
     * notifying the adapter.
     */
    private void reloadOnRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        profileItems.clear();
        getData();
        swipeRefreshLayout.setRefreshing(false);
        gridAdapter.notifyDataSetChanged();
    }


    /**
     * Makes the tapped profile current by its grid position and closes the screen. When opened
     * from "selfies", it also reloads that screen's photo and video tabs and their header counts
     * and copies the title into its label, which needs those instances to be alive. Any other
     * source value returns without closing.
     */
    private void onProfileClicked(AdapterView<?> parent, View clickedView, int position, long id) {


        switch (sourceActivity) {
            case "main":
                MainActivity.set_profile_index(position);
                MainActivity.getInstance().set_profile_name(this.context);
                break;
            case "selfies":
                MainActivity.set_profile_index(position);
                MainActivity.getInstance().set_profile_name(this.context);

                TabPhotos.getInstance().refreshData();
                TabPhotos.getInstance().update_tab_header_photos(Global.getInstance(this.context).getimagefiles());
                TabVideos.getInstance().refreshData();
                TabVideos.getInstance().update_tab_header_videos(Global.getInstance(this.context).getvideofiles());

                SelfiesActivity.getInstance().profileText.setText(profileItems.get(position).getTitle());
                break;
            default:
                return;
        }

        finishAfterTransition();

    }

    /**
     * Opens the Rename/Delete menu for the pressed profile and stores its position and view for
     * the chosen action. Returning true consumes the long press, so the normal click handler does
     * not also fire.
     */
    private boolean onProfileLongClicked(AdapterView<?> parent, View clickedView, int position, long id) {
        // Fetched fresh from Global here, while the delete branch later reads this activity's own
        // profiles list at the same index.
        ProfileItem profile = Global.getInstance(this.context).getprofiles().get(position);

        String profilePath = profile.getFile().getAbsolutePath();
        System.out.println(profilePath);
        this.selectedView = clickedView;
        this.selectedIndex = position;
        CharSequence options[] = new CharSequence[]{"Rename", "Delete"};

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.context);
        builder.setTitle("Choose an option");
        builder.setItems(options, (dialog, which) -> onProfileOptionSelected(profilePath, dialog, which));
        builder.show();


        return true;
    }

    /**
     * Builds the create dialog from a custom layout whose own button calls createProfile. That
     * button does not close the dialog by itself, so createProfile decides when to dismiss it.
     */
    private void showCreateProfileDialog(View v){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        View view = getLayoutInflater().inflate(R.layout.dialog_input, null);
        // Get the layout's edit text field
        final EditText input = view.findViewById(R.id.editText);
        final MutativeFab btnOK = view.findViewById(R.id.btnOK);
        btnOK.setFabBackgroundColor(Global.getInstance(this.context).theme_color);

        input.setInputType(InputType.TYPE_CLASS_TEXT);

        builder.setView(view);


        final AlertDialog alert = builder.create();


        btnOK.setOnClickListener(view1 -> createProfile(input, alert, view1));

        alert.show();

    }

    /**
     * Deletes children before their parent, depth first, because File.delete removes only empty
     * directories. Only the top-level result is returned; if a child fails to delete, the final
     * delete fails too.
     */
    public boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        return fileOrDirectory.delete();
    }

    @Override
    public void onBackPressed() {
        finishAfterTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this order is required.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_profiles);
        this.context = this;
        profileText = this.findViewById(R.id.profile_text);



        // Without extras, sourceActivity keeps its default "main".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sourceActivity = extras.getString("activity");
        }

        //AdView
        adView = findViewById(R.id.adView);


        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        placeholderBitmap = null;

        // Initialize GridLayout.
        GridView gridView = findViewById(R.id.gridView);
        this.gridAdapter = new ProfileGridViewAdapter(this.context, R.layout.profile_item_layout, this.profileItems);
        gridView.setAdapter(this.gridAdapter);


        firstHintText = findViewById(R.id.text1);
        secondHintText = findViewById(R.id.text2);
        animPhoto = findViewById(R.id.anim_photo);

        // Must come after the adapter and the hint and animation views are assigned above, since
        // refreshList uses them.
        refreshList();

        // Refresh the profile namess when dragged down.
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(() -> reloadOnRefresh(swipeRefreshLayout));

        // Do when a profile is clicked.
        gridView.setOnItemClickListener((parent, clickedView, position, id) -> onProfileClicked(parent, clickedView, position, id));
        // Long click.
        gridView.setOnItemLongClickListener((parent, clickedView, position, id) -> onProfileLongClicked(parent, clickedView, position, id));

        final FloatingActionButton btnAdd = findViewById(R.id.add);
        btnAdd.setOnClickListener((v) -> showCreateProfileDialog(v));


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {

            finishAfterTransition();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Do when this activity is not in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Do when this activity is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        //apply theme color
        try {
            // Reapplied on every resume, so a theme color changed on another screen shows here on
            // return. Any failure leaves the previous colors in place.
            int theme_color =  Global.getInstance(this.context).theme_color;
            ((FloatingActionButton) this.findViewById(R.id.add)).setBackgroundTintList(ColorStateList.valueOf(theme_color));

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            // The radius is given in pixels, so the rounding looks smaller on denser screens.
            shape.setCornerRadius(20);
            shape.setColor(theme_color);
            this.profileText.setBackground(shape);


        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Ads are requested only for non-premium users; premium users get the view hidden instead.
        // The check runs on every start.
        if (!Global.getInstance(this.context).premium_subscription) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // do something when the close button is clicked
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.i("AdSystem", "Ad failed to Load: " + errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    // do something when another app activity is opened
                }

                @Override
                public void onAdLoaded() {
                    // do something when the ad successfully loads
                    Log.i("AdSystem", "Ad Loaded");
                }

                @Override
                public void onAdOpened() {
                    // do something when the user clicks on the add
                }
            });
        } else {
            // hide the ad view because the user is subscribed

            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Moves every image from the root folder into the current profile on a background thread and
     * removes each image's old thumbnail. Any exception sets failed and ends the loop, so files
     * handled before it stay moved. onPostExecute then reports the outcome and resets the
     * selection to profile 0 whether or not the task failed.
     */
    private class Migrate_selfies extends AsyncTask<Void, Integer, Void> {
        private boolean failed = false;

        // Runs in UI before background thread is called
        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Migrataion started!", Toast.LENGTH_SHORT).show();

        }

        // This is run in a background thread
        @Override
        protected Void doInBackground(Void... params) {
            long counter = 0;
            try {
                File[] files = Global.getInstance(context).getrootimagefiles();
                File thumbFile;
                String newPath, imagePath;

                // Browse each file in the source directory.
                for (File imgFile : files) {
                    // The target folder is read from Global for each file, so every file goes to
                    // whichever profile is current while the task runs.
                    newPath = Global.getInstance(context).getcurrentprofilepath().getAbsolutePath() + File.separator + imgFile.getName();
                    System.out.println(newPath);

                    // Move file to another project.
                    Global.getInstance(context).moveFile(imgFile, new File(newPath));

                    // Get each file path and thumb file path.
                    imagePath = imgFile.getAbsolutePath();
                    // The thumbnail is derived from the old path, so it is deleted rather than
                    // kept for a location the image no longer has.
                    thumbFile = Global.thumbFile(imagePath);

                    thumbFile.delete();


                    // Update the progress bar.
                    publishProgress((int) (((float) counter / files.length) * 100));
                    // Cancellation is checked after each file, so a cancelled task stops between
                    // files, never in the middle of a move.
                    if (isCancelled())
                        break;
                }
            } catch (Exception e) {
                failed = true;
            }

            return null;
        }

        // This is called from background thread but runs in UI
        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        // This runs in UI when background thread finishes
        @Override
        protected void onPostExecute(Void result) {
            Toast.makeText(context, failed ? "Migration failed, some photos were not moved" : "Migrataion completed!", Toast.LENGTH_SHORT).show();
            MainActivity.set_profile_index(0);
            MainActivity.getInstance().set_profile_name(context);

        }
    }
}
