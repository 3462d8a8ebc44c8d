/*
 * Holds one lazily created instance. Its constructor loads the preferences, theme colour and
 * profile index and resolves the root folder; all other state is public fields that the screens
 * read and write directly. Profiles are the sub folders of root_path sorted by name, and
 * profile_index picks one by position, so every lister for the current profile depends on that
 * order. Thumbnails are cached as .thumb files beside each photo, and one InterstitialAd is kept
 * across showAd calls.
 */
package com.galrofen.selfie;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide state: preferences, the photo root folder with one sub folder per profile, and the
 * file, thumbnail and colour helpers the screens share.
 */
public class Global {
    /**
     * Created by initiate, or by the first getInstance. A later initiate replaces it outright and
     * drops every runtime flag set on the old one.
     */
    private static Global instance;
    /**
     * The folder that holds one sub folder per profile; set by getRoot_path.
     */
    public static File root_path;

    public SharedPreferences pref;
    public boolean premium_subscription = false;
    public boolean isForeground = false;
    public boolean synced = false;
    public boolean took_selfie = false;
    public boolean reminder_shown = false;
    public boolean facing_front = true;
    /**
     * A position in getprofiles' name-sorted list, not a folder name, so adding or removing a
     * folder can shift which profile it points to.
     */
    public int profile_index = 0;
    public int theme_color;
    public String timer_text = "0";
    public String camAPI = "CameraX";
    public long total_millis = AlarmManager.INTERVAL_DAY;
    /**
     * The repeat interval that AlarmReceiver.setAlarm hands to AlarmManager; one day by default.
     */
    public long reminder_millis = AlarmManager.INTERVAL_DAY;
    public String AdAppId = "ca-app-pub-3940256099942544~3347511713";
    public String AdUnitReward1 = "ca-app-pub-3940256099942544/5224354917";
    public String AdUnitInterstitial = "ca-app-pub-3940256099942544/1033173712";
    private final Context context;
    private InterstitialAd interstitialAd;

    /**
     * The context passed in the first getInstance or initiate call is kept for as long as this
     * instance lives, and showAd uses it.
     */
    private Global(Context context) {
        this.context = context;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        theme_color = pref.getInt("theme_color", Color.parseColor("#33b5e5"));
        profile_index = pref.getInt("profile_index", 0);
        getRoot_path();
    }

    public static void initiate(Context context) {
        instance = new Global(context);
    }

    public static Global getInstance(Context context) {
        if (instance == null) {
            initiate(context);
        }
        return instance;
    }

    public File getRoot_path() {
        // Rebuilt on every call, so the static field always holds the result of the latest call.
        // Nothing here creates the folder.
        root_path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Selfie A Day");
        return root_path;
    }

    /**
     * The profile folders under the root folder, in name order.
     */
    public ArrayList<ProfileItem> getprofiles() {
        ArrayList<ProfileItem> profiles = new ArrayList<>();
        // Only directories count. listFiles returns null when the root is missing or can't be
        // read, and that case gives an empty list.
        File[] dirs = getRoot_path().listFiles(File::isDirectory);
        if (dirs != null) {
            // File order compares path strings, so on Android the names sort case-sensitively, for
            // example "Bob" before "alice".
            Arrays.sort(dirs);
            for (File dir : dirs) {
                profiles.add(new ProfileItem(dir, null, dir.getName()));
            }
        }
        return profiles;
    }

    /**
     * The folder of the current profile, or null when there is none.
     */
    public File getcurrentprofilepath() {
        ArrayList<ProfileItem> profiles = getprofiles();
        // Covers an index out of range, including the case with no profiles. listFiles turns the
        // null into an empty array for the image and video listers.
        if (profile_index < 0 || profile_index >= profiles.size()) {
            return null;
        }
        return profiles.get(profile_index).getFile();
    }

    private static File[] listFiles(File dir, String... extensions) {
        if (dir == null || !dir.isDirectory()) {
            return new File[0];
        }
        // The suffix test ignores case, so IMG.JPG counts. Sorting puts the timestamped photo
        // names in time order.
        File[] files = dir.listFiles((d, name) -> {
            for (String extension : extensions) {
                if (name.toLowerCase().endsWith(extension)) {
                    return true;
                }
            }
            return false;
        });
        Arrays.sort(files);
        return files;
    }

    public File[] getimagefiles() {
        return listFiles(getcurrentprofilepath(), ".jpg");
    }

    public File[] getimagefiles(int profile, boolean sorted) {
        return listFiles(getprofiles().get(profile).getFile(), ".jpg");
    }

    public File[] getrootimagefiles() {
        return listFiles(getRoot_path(), ".jpg");
    }

    public File[] getvideofiles() {
        return listFiles(getcurrentprofilepath(), ".mp4", ".gif");
    }

    /**
     * A new photo file in the current profile, named after the current time.
     */
    public File getOutputMediaFile() {
        // This pattern sorts the same way as time, which getProfileThumb relies on to find the
        // newest photo. Two photos taken within the same second get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(getcurrentprofilepath(), "IMG_" + timeStamp + ".jpg");
    }

    /**
     * When the photo was taken, as yyyyMMdd_HHmmss: from its EXIF date, else its file date.
     */
    public String getTimestamp(File file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        // The file's date is the fallback when the EXIF tag is missing or the file or the date
        // can't be read; both errors are swallowed.
        Date date = new Date(file.lastModified());
        try {
            String taken = new ExifInterface(file.getAbsolutePath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (taken != null) {
                // EXIF writes dates with colons between the date fields, and this parse turns them
                // into the yyyyMMdd_HHmmss form.
                date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(taken);
            }
        } catch (IOException | ParseException e) {
        }
        return format.format(date);
    }

    static File thumbFile(String path) {
        // Swaps the extension: /a/IMG_1.jpg gives /a/IMG_1.thumb.
        return new File(path.substring(0, path.lastIndexOf('.')) + ".thumb");
    }

    /**
     * A square thumbnail of the photo, kept in a ".thumb" file beside it and read from there
     * when present.
     */
    public Bitmap getThumb(String fullpath) {
        File thumb = thumbFile(fullpath);
        if (thumb.exists()) {
            // A .thumb that fails to decode falls through, and it is rebuilt and overwritten
            // below.
            Bitmap cached = BitmapFactory.decodeFile(thumb.getAbsolutePath());
            if (cached != null) {
                return cached;
            }
        }
        Bitmap image = MainActivity.decodeSampledBitmapFromFile(fullpath, 200, 200);
        if (image == null) {
            return null;
        }
        // extractThumbnail scales and centre-crops, so non-square photos still give exactly
        // 200x200.
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(image, 200, 200);
        // A failed write is ignored: the thumbnail is still returned and gets rebuilt on the next
        // call.
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * The thumbnail of the profile's last photo, or the placeholder when it has none.
     */
    public Bitmap getProfileThumb(String profilePath, int index, Bitmap placeholder) {
        File[] images = listFiles(new File(profilePath), ".jpg");
        if (images.length == 0) {
            return placeholder;
        }
        // Because of the timestamped names, the last file in sorted order is the newest photo.
        Bitmap thumb = getThumb(images[images.length - 1].getAbsolutePath());
        return thumb == null ? placeholder : thumb;
    }

    /**
     * The first frame of a video or GIF, or the placeholder when it cannot be read.
     */
    public Bitmap getvideoThumb(String filename, Bitmap placeholder) {
        Bitmap frame = null;
        // BitmapFactory decodes only the first frame of a GIF; every other file goes through
        // MediaMetadataRetriever.
        if (filename.toLowerCase().endsWith(".gif")) {
            frame = BitmapFactory.decodeFile(filename);
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filename);
                frame = retriever.getFrameAtTime();
                retriever.release();
            } catch (Exception e) {
            }
        }
        return frame == null ? placeholder : ThumbnailUtils.extractThumbnail(frame, 200, 200);
    }

    /**
     * The text shown under a video: its format, date and size.
     */
    public String getvideoInfo(String filename) {
        File file = new File(filename);
        String format = filename.substring(filename.lastIndexOf('.') + 1).toUpperCase();
        String date = new SimpleDateFormat("MMM d, yyyy", Locale.CANADA).format(new Date(file.lastModified()));
        // Size in MiB to one decimal place: 3,145,728 bytes gives 3.0 MB.
        return String.format(Locale.CANADA, "%s\n%s\n%.1f MB", format, date, file.length() / (1024f * 1024f));
    }

    public void moveFile(File source, File destination) throws IOException {
        // A rename works only within one file system; otherwise the bytes are copied and the
        // source is deleted afterwards.
        if (source.renameTo(destination)) {
            return;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        source.delete();
    }

    /**
     * Asks the media scanner to index the file so it shows in gallery apps.
     */
    public void galleryAddPic(Context context, File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(mediaScanIntent);
    }

    @SuppressWarnings("deprecation")
    public boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the fully qualified class name. On newer Android versions getRunningServices
        // lists only the app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Colour as "#AARRGGBB", the form the dialogs take.
     */
    public String hexColor(int color) {
        // Alpha is included, so opaque red 0xFFFF0000 prints as #FFFF0000.
        return String.format("#%08X", color);
    }

    public int color(int color) {
        // Forces alpha to 255 and keeps the RGB: 0x80336699 becomes 0xFF336699.
        return Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The complementary colour.
     */
    public int comp_color(int color) {
        // Each channel is inverted: 0x33b5e5 gives 0xCC4A1A, fully opaque.
        return Color.argb(255, 255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color));
    }

    /**
     * Shows an interstitial ad to users without premium once one has loaded, then loads the next.
     * The first call only loads.
     */
    public void showAd() {
        if (premium_subscription) {
            return;
        }
        // Three cases. With no ad yet, one is created and loaded. A loaded ad is shown and the
        // next one starts loading right away. An ad that is still loading returns without sending
        // a second request.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(AdUnitInterstitial);
        } else if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            return;
        }
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
