/*
 * Runs MainActivity under Robolectric to check its start-up against the permission state. With
 * camera and storage granted, it builds the camera screen. Without them, it asks for both and
 * leaves the camera button unset. It also drives the denial path through
 * onRequestPermissionsResult. Finally, it checks that a stored profile index with no matching
 * profile falls back to the first profile.
 */
package com.galrofen.selfie;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsCameraScreenWithPermissions() {
        // Both permissions are granted on the shadow application before the activity is built, so
        // the checks made during setup already see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.cbutton);
        assertNotNull(activity.findViewById(R.id.gallery));
        assertNotNull(activity.fo);
        assertTrue(Global.root_path.isDirectory());
        // Null means setup never asked for permissions, because both were already held.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void asksForCameraAndStorageWithoutPermissions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The order matters: storage is requested before camera.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        assertNull(activity.cbutton);
    }

    @Test
    public void deniedPermissionsAreAskedOnceAndNotAfterDontAskAgain() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> asked = new ArrayList<>();
        // Replaces the system request with a recorder. Returning true tells ActivityCompat the
        // request was handled, so no dialog is shown and each re-request is only counted.
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            @Override
            public boolean requestPermissions(Activity a, String[] permissions, int requestCode) {
                asked.addAll(Arrays.asList(permissions));
                return true;
            }

            @Override
            public boolean onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
                return false;
            }
        });
        try {
            int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
            for (String p : activity.permissions) {
                // Rationale true models a first denial, where the user may still be asked, so the
                // activity is expected to request both permissions again.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
            }
            activity.onRequestPermissionsResult(1, activity.permissions, denied);
            assertEquals(Arrays.asList(activity.permissions), asked);
            // Don't ask again: the system no longer shows its dialog and answers at once.
            for (String p : activity.permissions) {
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, false);
            }
            activity.onRequestPermissionsResult(1, activity.permissions, denied);
            // Still two: the second denial, without rationale, added no further request.
            assertEquals(2, asked.size());
        } finally {
            // The delegate is process-wide, so it is cleared even when an assertion fails;
            // otherwise it would swallow permission requests in later tests.
            ActivityCompat.setPermissionCompatDelegate(null);
        }
    }

    @Test
    public void storedIndexPastTheProfilesFallsBackToTheFirst() {
        TestSupport.profile("Me");
        // Index 1 points past the only profile, which sits at index 0.
        Global.getInstance(RuntimeEnvironment.getApplication()).pref.edit().putInt("profile_index", 1).commit();
        MainActivity activity = TestSupport.startMain();
        assertEquals("Me", activity.profile_text.getText().toString());
        assertFalse(activity.is_first_profile());
    }
}
