/*
 * Drives the settings screen the way a user does. It opens PreferencesActivity, scrolls a
 * preference row into view, clicks it and answers any dialog. It then checks the stored
 * preferences, scheduled alarms, notifications, component states, files and started intents. The
 * static helpers openSettings, row, click, pick and choose are shared with PremiumTest. Each
 * helper idles the main looper, so posted dialog and listener work has run before the caller
 * asserts. Most tests start MainActivity first, because some preference actions work on state it
 * sets up, such as the face overlay and the reminder alarm.
 */
package com.galrofen.selfie;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File profile;

    @Before
    public void setUp() {
        // Every test gets one profile named Me, and its folder is kept for the file checks.
        profile = TestSupport.profile("Me");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences pref() {
        return Global.getInstance(app).pref;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** The settings screen, opened once MainActivity runs, as the app does. */
    static PreferencesActivity openSettings() {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        idle();
        return settings;
    }

    static PreferenceFragmentCompat fragment(PreferencesActivity settings) {
        // The preference fragment is attached in the activity's content container, so it is looked
        // up by android.R.id.content.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The bound row of a preference, scrolled into view. */
    static View row(PreferencesActivity settings, String key) {
        RecyclerView list = fragment(settings).getListView();
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        // The list binds only the rows near the viewport, so it is scrolled to the row and idled
        // first. Without that, a row below the fold has no view holder and the lookup returns
        // null.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void click(PreferencesActivity settings, String key) {
        row(settings, key).performClick();
        // Idling lets the click listener's posted work, such as showing a dialog, finish before
        // the caller looks.
        idle();
    }

    /** Picks an entry in the list dialog that is showing. */
    static void pick(int index) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getChildAt needs the entry to be laid out as a child of the list; index serves as both
        // the position and the id.
        items.performItemClick(items.getChildAt(index), index, index);
        idle();
    }

    static void choose(PreferencesActivity settings, String key, int index) {
        click(settings, key);
        pick(index);
    }

    private static int[] hourMinute(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Only the time of day in the default time zone is compared, so the date part of a stored
        // or scheduled time does not affect the checks.
        return new int[]{calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)};
    }

    @Test
    public void settingsScreenShowsVersionAndUpgradeState() {
        TestSupport.startMain();
        PreferenceFragmentCompat general = fragment(openSettings());
        for (String key : new String[]{"timeofday", "reminder_frequency", "reminder_switch", "face_frame_switch", "face_frame_style",
                "face_frame_alpha", "back_cam_save", "back_cam_prev", "front_cam_save", "front_cam_prev", "upgrade", "auto_calibrate",
                "rate_us", "gallery_show", "front_size_quality", "back_size_quality", "licenses", "clear_cache", "factory_reset",
                "cam_megapixels", "cam_aspect_ratio", "instagram", "sync"}) {
            // Each key is passed as the assertion message, so a failure names the preference that
            // lacks a listener.
            assertNotNull(key, general.findPreference(key).getOnPreferenceClickListener());
        }
        assertEquals("Version: 4.4.6 (build 259)", general.findPreference("version").getTitle());
        assertFalse(general.findPreference("version").isEnabled());
        assertTrue(general.findPreference("upgrade").isEnabled());

        // The upgrade entry reads the premium state when the screen is built, so the screen is
        // opened again after the flag changes.
        Global.getInstance(app).premium_subscription = true;
        general = fragment(openSettings());
        assertEquals("You have premium subscription", general.findPreference("upgrade").getTitle());
        assertFalse(general.findPreference("upgrade").isEnabled());
    }

    @Test
    public void reminderTimeIsStoredShownAndScheduled() {
        Global.getInstance(app).pref.edit().putString("reminder_frequency", "2").commit();
        TestSupport.startMain();
        // A frequency of 2 splits the day: 86,400,000 ms / 2 gives a 43,200,000 ms repeat
        // interval, which is twelve hours.
        assertEquals(AlarmManager.INTERVAL_DAY / 2, Global.getInstance(app).reminder_millis);
        PreferencesActivity settings = openSettings();

        click(settings, "timeofday");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        picker.setHour(7);
        picker.setMinute(5);
        // The positive button saves the picked 07:05. The stored value, the row text and the alarm
        // are all checked against it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertArrayEquals(new int[]{7, 5}, hourMinute(pref().getLong("timeofday", 0)));
        assertEquals("07:05", ((TextView) row(settings, "timeofday").findViewById(R.id.reminder_time_box)).getText().toString());
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertArrayEquals(new int[]{7, 5}, hourMinute(alarm.getTriggerAtMs()));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // The trigger is a 07:05 strictly in the future, and it falls within the coming day.
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        assertEquals(AlarmManager.INTERVAL_DAY / 2, alarm.getIntervalMs());
        // The alarm's pending intent is aimed at AlarmReceiver, which posts the reminder checked
        // in the next test.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void firedAlarmPostsReminderThatOpensMain() throws Exception {
        TestSupport.startMain();
        // The start-up of MainActivity has already scheduled the reminder alarm that is fired
        // here.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        alarms().fireAlarm(alarm);
        idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Selfie time!", shadowOf(notification).getContentTitle().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        // With reminders switched off the alarm posts nothing.
        manager.cancelAll();
        pref().edit().putBoolean("reminder_switch", false).commit();
        // Sending the pending intent directly fires the receiver again. It reads the switch at
        // that moment and posts nothing.
        alarm.operation.send();
        idle();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void bootReArmsAlarmFromStoredTime() {
        Calendar stored = Calendar.getInstance();
        stored.set(2020, Calendar.MARCH, 1, 8, 30);
        // Only the hour and minute of this stored time are checked on the re-armed alarm.
        pref().edit().putLong("timeofday", stored.getTimeInMillis()).commit();
        // No activity has run yet, so the alarm checked below is set in response to the boot
        // broadcast.
        assertEquals(0, alarms().getScheduledAlarms().size());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertArrayEquals(new int[]{8, 30}, hourMinute(alarms().peekNextScheduledAlarm().getTriggerAtMs()));
    }

    @Test
    public void reminderSwitchSetsBootReceiverState() {
        TestSupport.startMain();
        PreferencesActivity settings = openSettings();
        ComponentName boot = new ComponentName(app, BootReceiver.class);
        click(settings, "reminder_switch");
        // The switch starts on, so one click turns reminders off and disables the boot receiver. A
        // second click enables the receiver again.
        assertFalse(pref().getBoolean("reminder_switch", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));
        click(settings, "reminder_switch");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));
    }

    @Test
    public void faceFramePreferencesChangeTheOverlay() {
        TestSupport.grantPermissions();
        pref().edit().putBoolean("first_run_main", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        FaceOver overlay = controller.get().fo;
        // Paused as it would be under the settings screen. The same overlay object is kept and
        // checked as the settings change.
        controller.pause();
        PreferencesActivity settings = openSettings();

        click(settings, "face_frame_switch");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(FaceOver.Frame_Mode.Frame, overlay.frameMode);
        // Entry 1 of the style list stores Selfie and moves the overlay to LastSelfie mode.
        choose(settings, "face_frame_style", 1);
        assertEquals("Selfie", pref().getString("face_frame_style", null));
        assertEquals(FaceOver.Frame_Mode.LastSelfie, overlay.frameMode);
        click(settings, "face_frame_switch");
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        // The opacity has no listener case: MainActivity reads it when it comes back to the front.
        choose(settings, "face_frame_alpha", 7);
        assertEquals("80", pref().getString("face_frame_alpha", null));
        controller.resume();
        // The stored percentage becomes a fraction: 80 / 100 = 0.8.
        assertEquals(0.8f, overlay.opacity, 1e-6f);
    }

    @Test
    public void galleryShowAndClearCacheWorkOnTheFiles() throws IOException {
        File second = TestSupport.profile("You");
        TestSupport.startMain();
        PreferencesActivity settings = openSettings();

        click(settings, "gallery_show");
        assertTrue(new File(profile, ".nomedia").exists());
        click(settings, "gallery_show");
        assertFalse(new File(profile, ".nomedia").exists());

        // One photo goes in the root folder and one in each profile folder, each with a .thumb
        // file beside it.
        File[] photos = {new File(Global.root_path, "IMG_1.jpg"), new File(profile, "IMG_2.jpg"), new File(second, "IMG_3.jpg")};
        for (File photo : photos) {
            photo.createNewFile();
            new File(photo.getPath().replace(".jpg", ".thumb")).createNewFile();
        }
        File song = new File(Global.root_path, "song.aac");
        song.createNewFile();
        pref().edit().putString("video_audio", "Song").commit();

        // Clearing the cache deletes the .thumb files and the stored audio track, resets
        // video_audio to None and keeps every photo.
        click(settings, "clear_cache");
        for (File photo : photos) {
            assertTrue(photo.exists());
            assertFalse(new File(photo.getPath().replace(".jpg", ".thumb")).exists());
        }
        assertFalse(song.exists());
        assertEquals("None", pref().getString("video_audio", null));
        assertEquals("Cache cleared successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void factoryResetClearsPreferencesAndRestarts() {
        TestSupport.startMain();
        PreferencesActivity settings = openSettings();
        pref().edit().putString("face_frame_alpha", "30").commit();
        click(settings, "factory_reset");
        // Factory reset removes every key, including the opacity just stored.
        assertTrue(pref().getAll().isEmpty());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes the restart finish any activities above an existing
        // MainActivity instead of stacking a new one on top.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void linkEntriesOpenLicensesBackupAndInstagram() throws IOException {
        TestSupport.startMain();
        PreferencesActivity settings = openSettings();

        click(settings, "licenses");
        android.app.AlertDialog licenses = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(licenses.isShowing());
        WebView page = (WebView) shadowOf(licenses).getView();
        assertEquals("file:///android_asset/open_source_licenses.html", shadowOf(page).getLastLoadedUrl());
        // Opening the asset throws IOException if the page the dialog loads is absent from the
        // app's assets.
        app.getAssets().open("open_source_licenses.html").close();
        licenses.dismiss();

        click(settings, "sync");
        assertEquals(BackupActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        click(settings, "instagram");
        Intent link = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link opens as a view intent, and only the start of its address is checked.
        assertTrue(link.getDataString().startsWith("https://www.instagram.com/"));
    }
}
