/*
 * Runs the Drive sync screen end to end under Robolectric against a LocalDriveServer started for
 * each test on a temporary folder. A Drive client pointed at that server sets up and checks the
 * cloud contents. Each test creates local profiles and photos, points the app at the server
 * through the drive_root_url preference, opens BackupActivity and taps sync. signIn sends back the
 * sign-in result and records every text of the sync_progress view, and waitFor runs the main
 * looper until a condition holds. The checks then compare notice text, progress steps, cloud names
 * and local file bytes.
 */
package com.galrofen.selfie;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.aniket.mutativefloatingactionbutton.MutativeFab;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import localdrive.LocalDriveServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupTest {
    /**
     * Cloud folders are named with this prefix plus the profile name; local folders go without it.
     */
    private static final String PREFIX = "Selfie A Day - ";
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalDriveServer server;
    private Drive cloud;
    /**
     * Every text the sync_progress view showed since the last signIn, in order.
     */
    private final List<String> progress = new ArrayList<>();
    /**
     * The progress view that already has the recorder, so another sync on the same screen doesn't
     * add a second listener and record each step twice.
     */
    private TextView watched;
    /**
     * Set by stopServerAt's watcher when the notice changes on any thread other than the main one.
     */
    private boolean offMainThread;

    @Before
    public void setUp() throws IOException {
        server = new LocalDriveServer(tmp.newFolder("drive"));
        server.start();
        // No request initializer, so no credentials are attached to the requests.
        cloud = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null)
                .setRootUrl(server.getRootUrl()).setApplicationName("test").build();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void premiumSyncFillsAnEmptyDriveThenBringsCloudPhotosDown() throws Exception {
        File alice = TestSupport.profile("Alice");
        File bob = TestSupport.profile("Bob");
        TestSupport.jpeg(new File(alice, "IMG_local1.jpg"));
        TestSupport.jpeg(new File(alice, "IMG_local2.jpg"));
        TestSupport.jpeg(new File(bob, "IMG_bob.jpg"));

        // Main screen → gallery → sync button, as the app opens the sync screen.
        MainActivity main = TestSupport.startMain();
        prepare(true);
        main.findViewById(R.id.gallery).performClick();
        ActivityController<SelfiesActivity> gallery = Robolectric.buildActivity(SelfiesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        gallery.get().findViewById(R.id.drive_sync).performClick();
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class, shadowOf(gallery.get()).getNextStartedActivity()).setup().get();
        // With storage denied, the first tap must ask for the permission and start no sign-in.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backup.findViewById(R.id.fab).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(backup).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(text(backup, R.id.notice).contains("Requesting sign-in"));

        // With the permission granted, the next tap goes through sign-in and the sync.
        TestSupport.grantPermissions();
        sync(backup);
        String notice = text(backup, R.id.notice);
        assertTrue(notice, notice.contains("Signed in as user@example.com"));
        assertTrue(notice, notice.contains("Creating Alice in the cloud") && notice.contains("Creating Bob in the cloud"));
        // Three local photos give three upload steps: 1/3, 2/3 and 3/3, shown as whole percents
        // 33, 66 and 100.
        assertEquals(Arrays.asList("Sync started…", "Uploading: 33%", "Uploading: 66%", "Uploading: 100%", "Ready"), progress);
        assertEquals(set(PREFIX + "Alice", PREFIX + "Bob"), names(null));
        assertEquals(set("IMG_local1.jpg", "IMG_local2.jpg"), names(folderId(PREFIX + "Alice")));
        assertEquals(set("IMG_bob.jpg"), names(folderId(PREFIX + "Bob")));
        assertEquals(View.VISIBLE, backup.findViewById(R.id.fab).getVisibility());
        // The sync sets the synced flag, and resuming the gallery later clears it.
        assertTrue(Global.getInstance(backup).synced);

        // A photo put on the cloud elsewhere comes down on the next sync.
        byte[] cloudPhoto = Files.readAllBytes(TestSupport.jpeg(tmp.newFile("c.jpg")).toPath());
        upload(folderId(PREFIX + "Alice"), "IMG_cloud.jpg", cloudPhoto);
        sync(backup);
        // The second sync has nothing new to upload, so it shows only one download step.
        assertEquals(Arrays.asList("Sync started…", "Downloading: 100%", "Ready"), progress);
        assertArrayEquals(cloudPhoto, Files.readAllBytes(new File(alice, "IMG_cloud.jpg").toPath()));

        // The gallery (first profile: Alice) reloads when it comes back.
        gallery.pause().resume();
        // Alice's two photos plus the downloaded one give 3 grid cells.
        waitFor(() -> ((GridView) gallery.get().findViewById(R.id.gridView)).getCount() == 3);
        assertFalse(Global.getInstance(backup).synced);
    }

    @Test
    public void rewardedAdUnlocksSyncForOthers() throws Exception {
        TestSupport.profile("Alice");
        // The cloud already holds Alice's folder and one photo, so this sync only has to download.
        upload(folder(PREFIX + "Alice"), "IMG_cloud.jpg", new byte[]{1, 2, 3});
        BackupActivity backup = open(false);
        View fab = backup.findViewById(R.id.fab);
        MutativeFab showAd = backup.findViewById(R.id.showAd);
        assertEquals(View.GONE, fab.getVisibility());
        assertTrue(text(backup, R.id.notice).contains("premium feature"));
        // The button text and state are checked only after the main looper has run its pending
        // work.
        shadowOf(getMainLooper()).idle();
        assertEquals("Watch Ad to Unlock", showAd.getText().toString());
        assertTrue(showAd.isEnabled());

        showAd.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(View.GONE, showAd.getVisibility());
        sync(backup);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(Global.root_path, "Alice/IMG_cloud.jpg").toPath()));
        // Once that sync ends, the unlock button shows again.
        assertEquals(View.VISIBLE, showAd.getVisibility());
    }

    @Test
    public void compareForUploadKeepsLocalNamesTheCloudLacks() {
        TestSupport.profile("Alice");
        BackupActivity backup = open(true);
        File a = new File("IMG_a.jpg"), b = new File("IMG_b.jpg");
        List<com.google.api.services.drive.model.File> cloudB = Collections.singletonList(new com.google.api.services.drive.model.File().setName("IMG_b.jpg"));
        // Only names are compared, not paths or contents: b is already in the cloud, so only a is
        // left, and with nothing missing the result is an empty list.
        assertEquals(Collections.singletonList(a), backup.CompareforUpload(cloudB, new File[]{a, b}));
        assertEquals(Collections.emptyList(), backup.CompareforUpload(cloudB, new File[]{b}));
    }

    @Test
    public void downloadSkipsExistingFilesAndNamesTheLocalFolderWithoutPrefix() throws Exception {
        File alice = TestSupport.profile("Alice");
        byte[] mine = Files.readAllBytes(TestSupport.jpeg(new File(alice, "IMG_same.jpg")).toPath());
        // Same name with different bytes: the download must leave the local file as it is.
        upload(folder(PREFIX + "Alice"), "IMG_same.jpg", new byte[]{9});
        // Carol has no local folder, so the download must create one named without the prefix.
        upload(folder(PREFIX + "Carol"), "IMG_carol.jpg", new byte[]{7});
        BackupActivity backup = open(true);
        sync(backup);
        assertArrayEquals(mine, Files.readAllBytes(new File(alice, "IMG_same.jpg").toPath()));
        File carol = new File(Global.root_path, "Carol/IMG_carol.jpg");
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(carol.toPath()));
        // Checks the process's open descriptors to confirm the download's output stream was
        // closed.
        assertFalse("download left open", openFiles().contains(carol.getCanonicalPath()));
        assertEquals(Arrays.asList("Sync started…", "Downloading: 100%", "Ready"), progress);
    }

    @Test
    public void failedQueryReportsAndTransfersNothing() throws Exception {
        File alice = TestSupport.profile("Alice");
        TestSupport.jpeg(new File(alice, "IMG_local.jpg"));
        String aliceId = folder(PREFIX + "Alice");
        upload(aliceId, "IMG_cloud.jpg", new byte[]{1});
        BackupActivity backup = open(true);
        // A root URL under a path the server doesn't serve makes the file query fail with 404.
        PreferenceManager.getDefaultSharedPreferences(backup).edit().putString("drive_root_url", server.getRootUrl() + "missing/").commit();
        signIn(backup);
        waitFor(() -> text(backup, R.id.notice).contains("Unable to query files: 404"));
        assertFalse(new File(alice, "IMG_cloud.jpg").exists());
        assertEquals(set("IMG_cloud.jpg"), names(aliceId));
        // Only the start step appears: no transfer ran in either direction.
        assertEquals(Collections.singletonList("Sync started…"), progress);
        assertEquals(View.VISIBLE, backup.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void failedTransfersLeaveNoFileAndSyncStillCompletes() throws Exception {
        File alice = TestSupport.profile("Alice");
        TestSupport.jpeg(new File(alice, "IMG_local1.jpg"));
        TestSupport.jpeg(new File(alice, "IMG_local2.jpg"));
        upload(folder(PREFIX + "Alice"), "IMG_cloud.jpg", new byte[]{1, 2, 3});
        BackupActivity backup = open(true);
        // The server stops once downloads begin. The test expects no partial file, a notice
        // changed only on the main thread, and a sync that still ends with Sync complete, which
        // sync checks.
        stopServerAt(backup, "Download started...");
        sync(backup);
        assertTrue(text(backup, R.id.notice).contains("Error in file upload"));
        assertFalse("notice changed off the main thread", offMainThread);
        assertFalse(new File(alice, "IMG_cloud.jpg").exists());
        assertEquals(View.VISIBLE, backup.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void failedFolderCreateAndQueryStillEndTheSync() throws Exception {
        TestSupport.profile("Alice");
        TestSupport.profile("Bob");
        folder(PREFIX + "Alice");
        BackupActivity backup = open(true);
        // Stopping while Bob's folder is being created makes that create and the following query
        // fail; the sync must still finish.
        stopServerAt(backup, "Creating Bob in the cloud");
        sync(backup);
        assertTrue(text(backup, R.id.notice).contains("Unable to query files"));
        assertEquals(View.VISIBLE, backup.findViewById(R.id.fab).getVisibility());
    }

    /** Paths this process holds open (Linux). */
    private static Set<String> openFiles() {
        Set<String> out = new TreeSet<>();
        // Each entry in /proc/self/fd is a symbolic link to whatever that descriptor has open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                out.add(Files.readSymbolicLink(fd.toPath()).toString());
            } catch (IOException e) {
                // closed since the listing
            }
        }
        return out;
    }

    /**
     * Stops the Drive server on the main thread as soon as the notice shows the given text, and
     * notes any change of the notice off the main thread.
     */
    private void stopServerAt(BackupActivity backup, String notice) {
        ((TextView) backup.findViewById(R.id.notice)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // |= keeps the flag set once any single change happens off the main thread.
                offMainThread |= Looper.myLooper() != getMainLooper();
                // Stopping from inside the watcher makes every request from that step on fail.
                if (s.toString().contains(notice)) server.stop();
            }
        });
    }

    /** Premium or not, the Drive root at the local server, and the sync screen opened. */
    private BackupActivity open(boolean premium) {
        prepare(premium);
        return Robolectric.buildActivity(BackupActivity.class).setup().get();
    }

    private void prepare(boolean premium) {
        TestSupport.grantPermissions();
        Global.getInstance(RuntimeEnvironment.getApplication()).premium_subscription = premium;
        // commit writes synchronously, so the activity reads the local server's URL when it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("drive_root_url", server.getRootUrl()).commit();
    }

    /** Taps sync, signs the device account in and waits for the end of the sync. */
    private void sync(BackupActivity backup) {
        signIn(backup);
        // Ready is the last progress step of a finished sync, so this wait covers full success and
        // the partial failures alike.
        waitFor(() -> !progress.isEmpty() && progress.get(progress.size() - 1).equals("Ready"));
        assertTrue(text(backup, R.id.notice).endsWith("Sync complete"));
    }

    private void signIn(BackupActivity backup) {
        TextView status = backup.findViewById(R.id.sync_progress);
        // The recorder is added once per view, and the same screen reused across syncs keeps the
        // first one.
        if (status != watched) status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                progress.add(s.toString());
            }
        });
        watched = status;
        progress.clear();
        backup.findViewById(R.id.fab).performClick();
        // No real sign-in runs: the started intent itself is sent back as an OK result.
        Intent signIn = shadowOf(backup).getNextStartedActivityForResult().intent;
        shadowOf(backup).receiveResult(signIn, Activity.RESULT_OK, signIn);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) {
        // Gives up after 30 seconds. Each round runs pending main-thread work, then sleeps 10 ms
        // so background threads can move on.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private String folder(String name) throws IOException {
        return cloud.files().create(new com.google.api.services.drive.model.File().setName(name).setMimeType(FOLDER_MIME)).execute().getId();
    }

    private void upload(String parent, String name, byte[] data) throws IOException {
        cloud.files().create(new com.google.api.services.drive.model.File().setName(name).setParents(Collections.singletonList(parent)),
                new ByteArrayContent("image/jpeg", data)).execute();
    }

    private String folderId(String name) throws IOException {
        // Takes the first match; the tests create each folder name only once.
        return cloud.files().list().setQ("name = '" + name + "'").execute().getFiles().get(0).getId();
    }

    /** Names of the files in a folder, or of all folders when parent is null. */
    private Set<String> names(String parent) throws IOException {
        Set<String> out = new TreeSet<>();
        // Drive query syntax: a mimeType filter lists all folders, and a parent id with "in
        // parents" lists one folder's files.
        String q = parent == null ? "mimeType = '" + FOLDER_MIME + "'" : "'" + parent + "' in parents";
        for (com.google.api.services.drive.model.File f : cloud.files().list().setQ(q).execute().getFiles()) out.add(f.getName());
        return out;
    }

    private static Set<String> set(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }
}
