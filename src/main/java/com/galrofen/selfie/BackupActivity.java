/*
 * Backs up local photo profile folders to Google Drive in both directions. A tap on the sync
 * button checks the storage permission, then signs the user in with the Drive file scope and lists
 * the cloud folders. Each folder's image query then adds to the shared download and upload queues
 * and raises processedFolderCount. When that count reaches cloudFolderCount, a background download
 * task runs, and its completion starts the upload task, so downloads finish before uploads begin.
 * Progress goes to three text views, and current_profilename carries the folder being transferred
 * from the worker thread to the display. For users without premium_subscription, a banner and a
 * rewarded video surround the sync button, which is shown after a reward.
 */
package com.galrofen.selfie;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aniket.mutativefloatingactionbutton.MutativeFab;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import pl.droidsonroids.gif.GifImageView;

public class BackupActivity extends AppCompatActivity implements RewardedVideoAdListener {

    /**
     * Request code passed to startActivityForResult for the sign-in screen and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;

    /**
     * Null until onSignedIn builds it, so Start and syncFolder do nothing before sign-in succeeds;
     * the transfer tasks call its Drive service directly.
     */
    private DriveServiceHelper mDriveServiceHelper;


    /**
     * txtprogress shows the running transfer's percentage, txtprofile the folder being
     * transferred, and txtnotice the running log that showMessage appends to.
     */
    private TextView txtprogress = null;
    private TextView txtprofile = null;
    private TextView txtnotice = null;

    /**
     * Its reward shows the sync button for non-premium users; it is loaded again after each
     * completed sync.
     */
    private RewardedVideoAd mRewardedVideoAd;


    //sync related variables
    int cloudFolderCount = 0;
    /**
     * Folders whose file query has finished or failed. When it reaches cloudFolderCount, which
     * counts listed plus newly created folders, the download task starts; startSync resets it.
     */
    int processedFolderCount = 0;
    /**
     * Filled by folder callbacks and read by the transfer tasks; startSync swaps in new empty
     * lists so a second sync does not repeat the first one's transfers.
     */
    List<DownloadFile> downloadQueue = new ArrayList<>();
    List<UploadFile> uploadQueue = new ArrayList<>();

    private FloatingActionButton fab = null;
    private MutativeFab showAd = null;
    /**
     * Written by the background transfer tasks and read in their onProgressUpdate to show which
     * folder the current file belongs to.
     */
    private String current_profilename = "";
    /**
     * Local profile directories from Global, loaded at the end of onCreate; each is paired with
     * the cloud folder named by the prefix plus its directory name.
     */
    private ArrayList<ProfileItem> profiles;

    Context context = null;


    /**
     * Resets the queues and counter first. On API 23 and above, sign-in starts only when
     * WRITE_EXTERNAL_STORAGE is already granted; otherwise this only asks for it and leaves the
     * button visible. Below API 23 the permission comes with the install, so sign-in starts
     * directly.
     */
    private void startSync(View view) {
        downloadQueue = new ArrayList<>();
        uploadQueue = new ArrayList<>();
        processedFolderCount = 0;
        showMessage("Connecting...");
        if (Build.VERSION.SDK_INT >= 23) {
            int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
                requestSignIn();
                // Hidden so a second tap cannot start an overlapping sync; the failure paths and
                // the premium completion path show it again.
                fab.hide();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            requestSignIn();
            fab.hide();
        }
    }

    private void closeScreen(View view) {
        finish();
    }


    /**
     * Success leads to onSignedIn and the rest of the sync; failure leads to onSignInFailed, which
     * shows the button again.
     */
    private void handleSignInResult(Intent result) {

        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    onSignedIn(googleAccount);
                })
                .addOnFailureListener(exception -> onSignInFailed(exception));
    }

    /**
     * Used both for failed image queries and for failed folder creations; it logs the error
     * message in the notice view.
     */
    private void onFilesQueryFailed(Exception e) {
        showMessage("Unable to query files: " + e.getMessage());
        // The failed folder is counted too, so the other folders' transfers still start.
        countProcessedFolder();
    }

    /**
     * Counts one folder as processed. The last folder to report starts the download task.
     */
    private void countProcessedFolder() {
        // Example: with two listed folders and one created, cloudFolderCount is 3, so the third
        // report starts the download task, which then chains to the upload task.
        if (++processedFolderCount >= cloudFolderCount) {
            new downloadFile().execute(downloadQueue);
        }
    }

    /**
     * cloudFolderCount is set here and raised inside the first loop for each folder being created,
     * before the second loop syncs the listed folders, so the target already includes new folders
     * when folders start reporting.
     */
    private void onFoldersListed(List cloudFolders) {
        showMessage("Folders: " + cloudFolders.size());
        cloudFolderCount = cloudFolders.size();


        if (profiles.size() > cloudFolders.size()) {  //we don't have the same number of folders - could be a mistake
            showMessage("Some local folder don't exist in the cloud");
        }
        // make sure cloud folders exist for local folders; each profile is looked up by name, as
        // equal counts can still leave one without a cloud folder
        for (ProfileItem profile : profiles) {

            // Cloud folders carry a fixed prefix before the local directory name; syncFolder and
            // the log messages strip the same prefix to get the local name back.
            String folderName = "Selfie A Day - " + profile.getFile().getName();
            boolean is_cloud_group_found = false;
            // search to see if the local profile exits in the cloud
            for (File cloud_group : (List<File>) cloudFolders) {
                // Exact, case-sensitive match; the loop keeps going after a hit, which does not
                // change the result.
                if (cloud_group.getName().equals(folderName)) {
                    is_cloud_group_found = true;
                }
            }

            //we did not find the cloud version - need to create it
            if (!is_cloud_group_found) {
                showMessage(profile.getFile().getName() + " is not in the cloud");
                showMessage("Creating " + profile.getFile().getName() + " in the cloud");
                // The new folder is counted now and synced once it exists, in this same run;
                // a failed create is counted as processed, like a failed folder query.
                ++cloudFolderCount;
                // On success, a File holding only the new id and name is enough for syncFolder,
                // which needs nothing else.
                mDriveServiceHelper.createFolder(folderName)
                        .addOnSuccessListener(id -> syncFolder(new File().setId(id).setName(folderName)))
                        .addOnFailureListener(exception -> onFilesQueryFailed(exception));
            }

        }


        // Each folder's file query is asynchronous, so syncFolder returns before its files are
        // known. Folders created above are synced when their create call returns.
        for (File folder : (List<File>) cloudFolders
        ) {


            showMessage("Sync started for " + folder.getName().replace("Selfie A Day - ", ""));

            // get working set of files from the folder above

            syncFolder(folder);

        }


    }

    /**
     * A failed folder listing ends the sync before any folder is counted, so the button is shown
     * again here.
     */
    private void onFoldersQueryFailed(Exception e) {
        showMessage("Unable to query files: " + e.getMessage());
        fab.show();
    }

    /**
     * Makes sure a local directory exists for a cloud folder that has no matching profile, then
     * queries the folder's images. The result reaches queueFolderTransfers asynchronously.
     */
    private void syncFolder(File folder) {

        String localFolderName = folder.getName().replace("Selfie A Day - ", "");

        if (mDriveServiceHelper != null) {

            // see if the local folder exists
            if (profileExists(localFolderName) != null) {

            } else {

                try {
                    // mkdir creates only the last level, so root_path must already exist. The new
                    // directory is not added to profiles, so queueFolderTransfers queues downloads
                    // for it but no uploads.
                    java.io.File file = new java.io.File(Global.getInstance(context).root_path.getPath() + java.io.File.separator + localFolderName);

                    if (!file.exists()) {
                        file.mkdir();
                    }
                } catch (Exception e) {
                    showMessage("Something went wrong creating local folder");
                }


            }

            showMessage("Querying cloud size...");
            // A failed folder query is counted as processed too, so the transfer chain still starts.
            mDriveServiceHelper.queryFiles(DriveServiceHelper.Query_Type.Image, folder.getId())
                    .addOnSuccessListener(fileList -> queueFolderTransfers(folder, localFolderName, fileList))
                    .addOnFailureListener(exception -> onFilesQueryFailed(exception));
        }
    }

    /**
     * Returns the profile directory whose name equals name exactly, or null; when names repeat,
     * the first match wins.
     */
    private java.io.File profileExists(String name) {
        for (ProfileItem profile : profiles) {
            if (name.equals(profile.getFile().getName())) {
                return profile.getFile();
            }
        }
        return null;
    }

    /**
     * Downloads are queued for every cloud file whose path under root_path does not exist, and
     * uploads for every local image whose name is absent from the cloud, whatever the counts.
     */
    private void queueFolderTransfers(File folder, String localFolderName, List fileList) {

        showMessage("Files in " + folder.getName().replace("Selfie A Day - ", "") + " on cloud: " + fileList.size());

        // get the count of local files
        if (profileExists(localFolderName) != null) {

            java.io.File dir = profileExists(localFolderName);
            // Only names ending in .jpg or .png, in any letter case, count as local images.
            java.io.File[] fileArray = Objects.requireNonNull(dir).listFiles((dir1, name) -> {
                String lowerCaseName = name.toLowerCase();
                return lowerCaseName.endsWith(".jpg") | lowerCaseName.endsWith(".png");
            });

            showMessage("Files in " + folder.getName().replace("Selfie A Day - ", "") + " locally: " + fileArray.length);

            // find out if there are local files missing from the cloud
            List<java.io.File> items = CompareforUpload(fileList, fileArray);
            if (!items.isEmpty()) {

                showMessage("Upload needed for " + folder.getName());

                showMessage("Upload size is:" + items.size());

                for (java.io.File f : items) {
                    uploadQueue.add(new UploadFile(folder.getId(), f));
                }

            }
        }

        List<DownloadFile> q = new ArrayList<>();


        for (File file : (List<File>) fileList
        ) {

            // Each cloud file maps to root_path/localFolderName/name; a file already at that path
            // is skipped whatever its content or size. Example: cloud a.jpg in the folder for
            // profile Daily is fetched only if root_path/Daily/a.jpg is missing.
            java.io.File local_file = new java.io.File(Global.getInstance(context).root_path.getPath() + java.io.File.separator + localFolderName + java.io.File.separator + file.getName());
            if (!local_file.exists()) {
                q.add(new DownloadFile(file.getId(), local_file.getAbsolutePath()));
            }

        }

        downloadQueue.addAll(q);

        // The folder is counted even when nothing was queued.
        countProcessedFolder();
    }

    /**
     * Builds a Drive client for the signed-in account, limited to the file scope. Its root URL
     * comes from the drive_root_url preference and falls back to the library default. The folder
     * query then starts.
     */
    private void onSignedIn(GoogleSignInAccount googleAccount) {
        showMessage("Signed in as " + googleAccount.getEmail());
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        this, Collections.singleton(DriveScopes.DRIVE_FILE));

        credential.setSelectedAccount(googleAccount.getAccount());
        Drive googleDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setRootUrl(androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
                                .getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
                        .setApplicationName("Drive API Migration")
                        .build();

        mDriveServiceHelper = new DriveServiceHelper(googleDriveService);

        Start();
    }

    private void onSignInFailed(Exception exception) {
        showMessage("Unable to sign in." + exception.getMessage());
        fab.show();
    }

    /**
     * Shows the rewarded video only for non-premium users and only once it has loaded; otherwise
     * the tap does nothing.
     */
    private void onShowAdClicked(View view) {
        if (!(Global.getInstance(context).premium_subscription)) {
            if (mRewardedVideoAd.isLoaded()) {
                mRewardedVideoAd.show();
            }
        }
    }

    /**
     * Returns the local files whose name matches no cloud file name exactly, checking each local
     * file against the whole cloud list. Example: local a.jpg and b.jpg against cloud a.jpg gives
     * [b.jpg]; an empty cloud list returns every local file.
     */
    public List<java.io.File> CompareforUpload(List<File> fileList, java.io.File[] fileArray) {
        List<java.io.File> unique_files = new ArrayList<java.io.File>();

        for (java.io.File local_file : fileArray) {

            boolean found_on_cloud = false;
            for (File file : fileList) {
                if (file.getName().equals(local_file.getName())) found_on_cloud = true;
            }

            if (!found_on_cloud) unique_files.add(local_file);
        }

        return unique_files;
    }


    /**
     * Only the sign-in request is handled. A cancelled result or null data brings the sync button
     * back without a message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_CODE_SIGN_IN:
                if (resultCode == RESULT_OK && data != null) {
                    handleSignInResult(data);
                } else {
                    fab.show();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks for the email and for the same Drive file scope that the credential in onSignedIn uses.
     */
    private void requestSignIn() {
        txtprogress.setText(R.string.backup_activity_sync_started);
        showMessage("Requesting sign-in");

        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();

        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

        // The result of the sign-in Intent is handled in onActivityResult.
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }


    /**
     * Queries folders, passing an empty string where syncFolder passes a folder id; results go to
     * onFoldersListed and failures to onFoldersQueryFailed.
     */
    private void Start() {
        if (mDriveServiceHelper != null) {
            showMessage("Querying...");

            mDriveServiceHelper.queryFiles(DriveServiceHelper.Query_Type.Folder, "")
                    .addOnSuccessListener(fileList -> onFoldersListed(fileList))
                    .addOnFailureListener(exception -> onFoldersQueryFailed(exception));
        }
    }


    /**
     * Every premium check reads Global at call time. Premium users get no banner and no ad button.
     * The rest start with the sync button hidden and the ad button disabled with its waiting text
     * until onRewardedVideoAdLoaded enables it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        context = this;

        AdView mAdView = findViewById(R.id.adView);


        if (!Global.getInstance(context).premium_subscription) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.i("AdSystem", "Ad Loaded");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.i("AdSystem", "Ad failed to Load: " + errorCode);
                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdClosed() {

                }
            });
        } else {
            mAdView.setVisibility(View.GONE);
        }
        txtprogress = findViewById(R.id.sync_progress);
        txtprofile = findViewById(R.id.profile_name);
        txtnotice = findViewById(R.id.notice);


        txtprofile.setText("");

        GifImageView gifImageView = findViewById(R.id.imageView2);

        fab = findViewById(R.id.fab);
        if (!Global.getInstance(context).premium_subscription) {
            fab.hide();
            txtnotice.setText(R.string.backup_activity_no_premium);
            txtprofile.setText(R.string.backup_activity_oops);
        }

        // The rewarded-video instance is created, with this activity as its listener, for every
        // user, but it is loaded only without premium.
        MobileAds.initialize(this, Global.getInstance(context).AdAppId);
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        if (!Global.getInstance(context).premium_subscription) {
            loadRewardedVideoAd();
        }

        showAd = findViewById(R.id.showAd);
        if (Global.getInstance(context).premium_subscription) {
            showAd.setVisibility(View.GONE);
        }
        if (!Global.getInstance(context).premium_subscription) {
            showAd.setEnabled(false);
        }
        showAd.setFabText("Wait...");
        showAd.setOnClickListener(v -> onShowAdClicked(v));


        fab.setOnClickListener(v -> startSync(v));

        FloatingActionButton finished = findViewById(R.id.done);
        finished.setOnClickListener(v -> closeScreen(v));

        profiles = Global.getInstance(context).getprofiles();
    }

    /**
     * Tints the three buttons with the theme color from Global each time the activity comes to the
     * front; any failure leaves the default colors.
     */
    @Override
    public void onResume() { // After a pause OR at startup
        super.onResume();

        try {
            int themecolor = Global.getInstance(context).theme_color;

            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setBackgroundTintList(ColorStateList.valueOf(themecolor));

            FloatingActionButton finished = findViewById(R.id.done);
            finished.setBackgroundTintList(ColorStateList.valueOf(themecolor));

            MutativeFab showAd = findViewById(R.id.showAd);
            showAd.setFabBackgroundColor(themecolor);
        } catch (Exception e) {

        }
    }


    /**
     * Appends to a view, so it has to run on the UI thread.
     */
    private void showMessage(String message) {
        Log.i("GoogleDrive", message);
        txtnotice.append("\n" + message);
    }


    /**
     * Loads the reward ad unit named in Global; onRewardedVideoAdLoaded then enables the ad
     * button.
     */
    private void loadRewardedVideoAd() {
        String adunit = Global.getInstance(context).AdUnitReward1;
        mRewardedVideoAd.loadAd(adunit,
                new AdRequest.Builder().build());
    }

    /**
     * Turns the waiting ad button into an active one once a video is ready to show.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        showAd.setEnabled(true);
        showAd.setFabText("Watch Ad to Unlock");
        showAd.setVisibility(View.VISIBLE);
        showAd.setFabTextVisibility(View.VISIBLE);
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    /**
     * The sync button appears and the ad button hides. After a completed sync, non-premium users
     * get a newly loaded video and no button until the next reward.
     */
    @Override
    public void onRewarded(RewardItem reward) {

        fab.show();
        showAd.setVisibility(View.GONE);

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    /**
     * Runs the download queue on a worker thread and, when done, starts the upload task with
     * uploadQueue, so uploads follow downloads in every sync.
     */
    private class downloadFile extends AsyncTask<List<DownloadFile>, Integer, Void> {


        @Override
        protected void onPreExecute() {
            showMessage("Download started...");
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(List<DownloadFile>... fileitem) {

            int downloadcount = 0;
            for (final DownloadFile item : fileitem[0]) {
                ++downloadcount;

                try {
                    // The name of the destination's parent directory, that is, the profile folder.
                    current_profilename = new java.io.File(new java.io.File(item.destination).getParent()).getName();

                    // try-with-resources closes the stream before the next file starts or before
                    // the delete in the catch.
                    try (FileOutputStream outputStream = new FileOutputStream(item.destination)) {
                        mDriveServiceHelper.mDriveService.files().get(item.fileId)
                                .executeMediaAndDownloadTo(outputStream);
                    }

                    publishProgress(downloadcount * 100 / fileitem[0].size());

                } catch (IOException e) {
                    // A failed download leaves no file behind, so a later sync fetches it again.
                    new java.io.File(item.destination).delete();
                    e.printStackTrace();
                }

            }

            return null;
        }


        /**
         * Runs on the UI thread with the latest percentage and folder name.
         */
        protected void onProgressUpdate(Integer... progress) {
            txtprogress.setText(getResources().getString(R.string.backup_activity_progress_download, progress[0]));
            txtprofile.setText(current_profilename);
        }

        protected void onPostExecute(Void result) {
            new uploadFile().execute(uploadQueue);
        }

    }

    private class uploadFile extends AsyncTask<List<UploadFile>, Integer, Void> {


        @Override
        protected void onPreExecute() {
            showMessage("Upload started...");
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(List<UploadFile>... fileitem) {

            int uploadcount = 0;
            for (final UploadFile item : fileitem[0]) {
                ++uploadcount;

                current_profilename = new java.io.File(item.file.getParent()).getName();

                // folderId is used as the parent folder id for the new Drive file.
                String folderId = item.folderId;
                File fileMetadata = new File();
                fileMetadata.setName(item.file.getName());
                fileMetadata.setParents(Collections.singletonList(folderId));


                try {
                    //set up the image data
                    FileContent mediaContent = new FileContent("image/jpeg", item.file);
                    File file = mDriveServiceHelper.mDriveService.files().create(fileMetadata, mediaContent)
                            .setFields("id, parents")
                            .execute();
                    System.out.println("File ID: " + file.getId());
                    publishProgress(uploadcount * 100 / fileitem[0].size());
                } catch (Exception e) {
                    // showMessage touches views, so the error is posted to the UI thread.
                    runOnUiThread(() -> showMessage("Error in file upload: " + e.getMessage()));
                }
            }

            return null;
        }


        protected void onProgressUpdate(Integer... progress) {
            txtprogress.setText(getResources().getString(R.string.backup_activity_progress_upload, progress[0]));
            txtprofile.setText(current_profilename);
        }

        /**
         * Marks the sync done in Global. Premium users get the button back, and the rest get a new
         * rewarded video loaded.
         */
        protected void onPostExecute(Void result) {
            showMessage("Sync complete");
            txtprogress.setText(R.string.backup_activity_ready);
            txtprofile.setText("");
            Global.getInstance(context).synced = true;
            if (Global.getInstance(context).premium_subscription) {
                fab.show();
            } else {
                loadRewardedVideoAd();
            }

            // Only onFinish matters: it clears the log 1000 ms later, and the 100 ms ticks do
            // nothing.
            CountDownTimer myCountDown = new CountDownTimer(1000, 100) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    txtnotice.setText("");
                }
            };
            myCountDown.start();
        }
    }
}
