/*
 * Hosts the app's settings screen as a full-screen preference list loaded from pref_general and
 * reacts to edits and taps on its rows. Two shared listeners are attached to each row in the
 * fragment's onCreate, and each one switches on the preference key. The change listener pushes new
 * values into the camera overlay, the alarm, the boot receiver and gallery visibility. The click
 * listener runs one-off actions such as cache clearing, factory reset and the review prompt. The
 * activity stores itself in a static context field that the nested fragment and both listeners
 * read, and it sets a foreground flag in Global as it pauses and resumes.
 */
package com.galrofen.selfie;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;

public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content is set up, so the no-title and
        // fullscreen flags come ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // commit() only schedules the transaction, so the fragment's onCreate runs after
        // activityContext is assigned below; the fragment relies on that field already holding
        // this activity.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
        this.activityContext = this;
    }

    /**
     * Static nested fragment, so it reaches the activity only through the static activityContext
     * field rather than through an outer instance.
     */
    public static class MyPreferenceFragment extends PreferenceFragmentCompat {

        /**
         * Shared by every row; returning true at the end lets the library store the new value, so
         * keys with no case here, such as face_frame_alpha or the camera size settings, are simply
         * saved with no extra effect.
         */
        private Preference.OnPreferenceChangeListener prefChange = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object value) {
                switch (preference.getKey()) {

                    case "theme_color":
                        // The cast assumes the theme row delivers an Integer; any other value type
                        // throws ClassCastException.
                        Global.getInstance(activityContext).theme_color = (int) value;
                        break;

                    case "face_frame_style":
                        // Any value other than "Frame" is treated as last-selfie mode, which also
                        // needs the most recent face loaded into the overlay.
                        if (value.toString().equals("Frame")) {
                            MainActivity.getInstance().fo.setVisibility(View.VISIBLE);
                            MainActivity.getInstance().fo.frameMode = FaceOver.Frame_Mode.Frame;
                        } else {
                            MainActivity.getInstance().fo.setVisibility(View.VISIBLE);
                            MainActivity.getInstance().fo.frameMode = FaceOver.Frame_Mode.LastSelfie;
                            MainActivity.getInstance().Set_last_face(activityContext);
                        }
                        break;

                    case "face_frame_switch":
                        if (value.toString().equals("true")) {
                            // The style is read back from stored preferences, defaulting to
                            // "Frame" when unset; an earlier style change is already saved because
                            // its listener returned true.
                            if (Objects.requireNonNull(Global.getInstance(activityContext).pref.getString("face_frame_style", "Frame")).equals("Frame")) {
                                MainActivity.getInstance().fo.setVisibility(View.VISIBLE);
                                MainActivity.getInstance().fo.frameMode = FaceOver.Frame_Mode.Frame;
                            } else {
                                MainActivity.getInstance().fo.setVisibility(View.VISIBLE);
                                MainActivity.getInstance().fo.frameMode = FaceOver.Frame_Mode.LastSelfie;
                                MainActivity.getInstance().Set_last_face(activityContext);
                            }
                        } else {
                            // Turning the switch off only hides the overlay; its frame mode is
                            // left as it was.
                            MainActivity.getInstance().fo.setVisibility(View.INVISIBLE);
                        }
                        break;

                    case "timeofday":
                        Calendar calendar = new GregorianCalendar();
                        // The value is epoch milliseconds in string form, e.g. a time falling at
                        // 07:30 local time logs "Set to: 7:30"; a non-numeric string makes
                        // parseLong throw NumberFormatException.
                        calendar.setTimeInMillis(Long.parseLong(value.toString()));
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        Log.i("AlarmService", "Set to: " + hour + ":" + minute);
                        // The hour and minute are only logged; the alarm itself receives the full
                        // millisecond value.
                        AlarmReceiver.setAlarm(Long.parseLong(value.toString()), activityContext);
                        break;

                    case "cam_aspect_ratio":
                        // Restarts the camera in MainActivity after the aspect ratio changes.
                        MainActivity.getInstance().startCamera();
                        break;

                    case "reminder_switch":
                        // Enables or disables the BootReceiver component itself, and the package
                        // manager keeps that state; DONT_KILL_APP stops the change from killing
                        // the running app.
                        if (value.toString().equals("true")) {
                            ComponentName receiver = new ComponentName(activityContext, BootReceiver.class);
                            PackageManager pm = activityContext.getPackageManager();
                            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        } else {
                            ComponentName receiver = new ComponentName(activityContext, BootReceiver.class);
                            PackageManager pm = activityContext.getPackageManager();
                            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        }
                        break;

                    case "gallery_show":
                        // The .nomedia marker sits inside the current profile folder; by the
                        // Android media convention, its presence keeps that folder's images out of
                        // gallery apps.
                        File nomedia_file = new File(Global.getInstance(activityContext).getcurrentprofilepath().getPath() + "/" + ".nomedia");
                        System.out.println(nomedia_file.getAbsolutePath());
                        boolean val = Boolean.valueOf(value.toString());
                        File folder;
                        // Hiding (value false) creates the marker if it is absent; a creation
                        // failure is only printed, and the listener still returns true, so the
                        // preference is saved either way.
                        if (!val) {
                            if (!nomedia_file.exists()) {
                                try {
                                    nomedia_file.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Builds a dot-prefixed sibling path, e.g. a profile folder named Me
                            // gives .Me under the same parent; the path is only printed and
                            // nothing is renamed.
                            folder = new File(Global.getInstance(activityContext).getcurrentprofilepath().getParent() + "/." + Global.getInstance(activityContext).getcurrentprofilepath().getName());
                        } else {
                            if (nomedia_file.exists()) {
                                nomedia_file.delete();
                            }
                            // Strips every dot from the folder name, not just a leading one: .Me
                            // becomes Me, but .my.face becomes myface.
                            folder = new File(Global.getInstance(activityContext).getcurrentprofilepath().getParent() + "/" + Global.getInstance(activityContext).getcurrentprofilepath().getName().replace(".", ""));

                        }
                        System.out.println(folder.getAbsolutePath());
                        break;
                }
                return true;
            }
        };

        /**
         * Handles rows that trigger actions instead of storing values; returning true marks each
         * click as consumed by this listener, including clicks on keys with no case below.
         */
        private Preference.OnPreferenceClickListener prefClick = new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                switch (preference.getKey()) {

                    case "sync":
                        startActivity(new Intent(PreferencesActivity.activityContext, BackupActivity.class));
                        break;

                    case "licenses":
                        // The WebView is inflated without a parent because the dialog supplies its
                        // own container, hence the lint suppression; it shows an HTML page bundled
                        // in the app's assets.
                        @SuppressLint("InflateParams")
                        WebView view = (WebView) LayoutInflater.from(activityContext).inflate(R.layout.dialog_licenses, null);
                        view.loadUrl("file:///android_asset/open_source_licenses.html");
                        new AlertDialog.Builder(activityContext, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                .setTitle("Licenses")
                                .setView(view)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        break;

                    case "upgrade":
                        // The purchase step receives both the stored context and the fragment's
                        // current activity, which is null if the fragment is detached.
                        new OrderManager().startOrder(activityContext, getActivity());
                        break;

                    case "auto_calibrate":
                        Toast.makeText(activityContext, "Calibrated successfully", Toast.LENGTH_SHORT).show();
                        if (activityContext != null) {
                            String bc_s = Global.getInstance(activityContext).pref.getString("back_cam_save", "0");
                            String bc_p = Global.getInstance(activityContext).pref.getString("back_cam_prev", "0");
                            String fc_s = Global.getInstance(activityContext).pref.getString("front_cam_save", "0");
                            String fc_p = Global.getInstance(activityContext).pref.getString("front_cam_prev", "0");
                        }
                        break;

                    case "rate_us":
                        final ReviewManager manager = ReviewManagerFactory.create(activityContext);
                        Task<ReviewInfo> request = manager.requestReviewFlow();
                        // Review requests are asynchronous: only a successful request launches the
                        // review flow, with MainActivity's instance as the host activity, and a
                        // failure shows the user nothing.
                        request.addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                // We can get the ReviewInfo object
                                ReviewInfo reviewInfo = task.getResult();
                                Task<Void> flow = manager.launchReviewFlow(MainActivity.getInstance(), reviewInfo);
                                flow.addOnCompleteListener(task2 -> {
                                    // The flow has finished; nothing else to do.
                                });
                            }
                        });
                        break;

                    case "clear_cache":
                        try {
                            // Only cached thumbnails are deleted here; the source images stay.
                            // Global.thumbFile derives each thumbnail path from its image path,
                            // and a thumbnail is removed only while its image still exists.
                            File[] imagefiles = Global.getInstance(activityContext).getrootimagefiles();
                            for (File f : imagefiles) {
                                String fpath = f.getAbsolutePath();
                                File file = new File(fpath);
                                if (file.exists()) {
                                    File file_thumb = Global.thumbFile(fpath);
                                    file_thumb.delete();
                                }
                            }
                            // Repeats the thumbnail cleanup for each profile by index, from 0 up
                            // to the profile count minus one.
                            if (Global.getInstance(activityContext).getprofiles().size() > 0) {
                                for (int cp = 0; cp < Global.getInstance(activityContext).getprofiles().size(); cp++) {
                                    imagefiles = Global.getInstance(activityContext).getimagefiles(cp, true);
                                    for (File f : imagefiles) {
                                        String fpath = f.getAbsolutePath();
                                        File file = new File(fpath);
                                        if (file.exists()) {
                                            File file_thumb = Global.thumbFile(fpath);
                                            file_thumb.delete();
                                        }
                                    }
                                }
                            }
                            // Audio files, unlike images, are removed outright, so the stored
                            // video_audio choice is reset to "None" afterwards and no longer names
                            // a deleted track.
                            File[] audiofiles = VideoActivity.getaudiofiles();
                            for (File f : audiofiles) {
                                String fpath = f.getAbsolutePath();
                                File file = new File(fpath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }

                            SharedPreferences.Editor editor_pref = Global.getInstance(activityContext).pref.edit();
                            editor_pref.putString("video_audio", "None");
                            editor_pref.apply();

                            Toast.makeText(activityContext, "Cache cleared successfully", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(activityContext, "Cache clear unsuccessful", Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case "factory_reset":
                        try {
                            // Clears every stored preference and leaves files on disk untouched;
                            // apply() writes asynchronously, so the relaunch below does not wait
                            // for the write.
                            Global.getInstance(activityContext).pref.edit().clear().apply();
                            Toast.makeText(activityContext, "Factory reset successful", Toast.LENGTH_SHORT).show();
                            // Relaunches the app through its launcher intent with CLEAR_TOP; if
                            // there is no launch intent, requireNonNull throws and the failure
                            // toast appears even though preferences were already cleared.
                            startActivity(Objects.requireNonNull(activityContext.getPackageManager().getLaunchIntentForPackage(activityContext.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        } catch (Exception e) {
                            Toast.makeText(activityContext, "Factory reset unsuccessful", Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case "instagram":
                        Log.d("prefs", "clicked on instagram");
                        // Opens the profile page in whichever app handles this ACTION_VIEW intent.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example_account/"));
                        startActivity(browserIntent);
                        break;
                }
                return true;
            }
        };

        /**
         * Attaches both shared listeners to one row; findPreference returns null for a key missing
         * from pref_general, which makes this throw NullPointerException, so every key listed
         * below must exist in that resource.
         */
        private void setListeners(Preference preference) {
            preference.setOnPreferenceChangeListener(prefChange);
            preference.setOnPreferenceClickListener(prefClick);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // super.onCreate triggers onCreatePreferences, so the preference hierarchy exists
            // before any findPreference call below.
            super.onCreate(savedInstanceState);
            setListeners(findPreference("timeofday"));
            setListeners(findPreference("reminder_frequency"));
            setListeners(findPreference("reminder_switch"));
            setListeners(findPreference("face_frame_switch"));
            setListeners(findPreference("face_frame_style"));
            setListeners(findPreference("face_frame_alpha"));
            setListeners(findPreference("back_cam_save"));
            setListeners(findPreference("back_cam_prev"));
            setListeners(findPreference("front_cam_save"));
            setListeners(findPreference("front_cam_prev"));
            setListeners(findPreference("upgrade"));
            setListeners(findPreference("auto_calibrate"));
            setListeners(findPreference("rate_us"));
            setListeners(findPreference("gallery_show"));
            setListeners(findPreference("front_size_quality"));
            setListeners(findPreference("back_size_quality"));
            setListeners(findPreference("licenses"));
            setListeners(findPreference("clear_cache"));
            setListeners(findPreference("factory_reset"));
            setListeners(findPreference("cam_megapixels"));
            setListeners(findPreference("cam_aspect_ratio"));
            setListeners(findPreference("instagram"));
            setListeners(findPreference("sync"));

            // Subscribers see a disabled upgrade row whose title states their status.
            if (Global.getInstance(activityContext).premium_subscription) {
                findPreference("upgrade").setTitle("You have premium subscription");
                findPreference("upgrade").setEnabled(false);
            }

            // The version row is informational only, so it is disabled and ignores taps.
            findPreference("version").setTitle("Version: 4.4.6 (build 259)");
            findPreference("version").setEnabled(false);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            setPreferencesFromResource(R.xml.pref_general, rootKey);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {

            DialogFragment dialogFragment = null;
            // Only TimePreference gets the custom time picker dialog, created from the
            // preference's key; every other dialog preference falls back to the library's default
            // handling.
            if (preference instanceof TimePreference)
                dialogFragment = TimePreferenceDialogFragmentCompat.newInstance(preference.getKey());

            if (dialogFragment != null) {
                // The dialog was created (it was one of our custom Preferences), show the dialog for it
                dialogFragment.setTargetFragment(this, 0);
                // The dialog is linked to this fragment just above so it can find its preference
                // through it, and it is shown under a fixed tag in this fragment's manager.
                dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else {
                // Dialog creation could not be handled here. Try with the super method.
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    /**
     * Set in the activity's onCreate and read by the static fragment and its listeners; it holds
     * the most recently created activity instance and stays null until the first onCreate.
     */
    static Context activityContext;
    @Override
    public void onPause() {  // Fire when activity put in background.
        super.onPause();
        // Global's foreground flag follows this screen's visibility: false on pause, true again on
        // resume.
        Global.getInstance(activityContext).isForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Global.getInstance(activityContext).isForeground = true;
    }
}
