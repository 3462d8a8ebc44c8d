/*
 * Turns the profile's selfie images into an MP4 or an animated GIF. The VideoCreate task reads the
 * sorted image files on a worker thread and passes each one through imgPrep. imgPrep scales the
 * image so that the largest detected face fills a centred box, or crops or stretches it when face
 * mode is off. imgOverlay then stamps the logo, the date and numbered landmarks, and the frame
 * goes to a jcodec MP4 encoder or a GIF encoder, with optional fade or triangle-mesh morph frames
 * between images. After an MP4 is finished, MuxAudio can add a chosen AAC track cut to the video's
 * length. Settings live in static fields that MyPreferenceFragment fills and the task reads, so
 * onCreate must set appContext and the views, and the preferences must load, before a task runs.
 */
package com.galrofen.selfie;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.aniket.mutativefloatingactionbutton.MutativeFab;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.shashank.sony.fancygifdialoglib.FancyGifDialog;

import io.github.jdiemke.triangulation.DelaunayTriangulator;
import io.github.jdiemke.triangulation.Triangle2D;
import io.github.jdiemke.triangulation.Vector2D;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;

import pl.droidsonroids.gif.GifImageView;

/**
 * The activity handles its own rewarded-ad callbacks. onCreate wires the buttons, animations and
 * ad views, and the static helpers below do all of the image, matrix and container work that the
 * background tasks call.
 */
public class VideoActivity extends AppCompatActivity implements RewardedVideoAdListener {
    /**
     * Output path for the current render. It is rebuilt at the start of every doInBackground from
     * the profile folder and the current time, and share, play and cancellation all act on
     * whatever it holds at that moment.
     */
    public static String Videopath;
    /**
     * Temporary path for the MP4 with music. After a successful mux this file is renamed over
     * Videopath, so it exists only between the mux and the end of doInBackground.
     */
    public static String Videopath_aac;
    /**
     * Built as root_path plus audioName plus ".aac", both when an audio choice is picked and when
     * a render starts.
     */
    public static String Audiopath;
    /**
     * Logo bitmap decoded once in onCreate and drawn by imgOverlay while video_logo_switch is on.
     */
    public static Bitmap icon;
    /**
     * Frame count for the current render. The preview dialog sets it, and doInBackground then caps
     * it at the number of image files, or sets it to that number when thisispreview is false.
     */
    public static int max_frames;
    public static int one_frame_process;
    public static boolean show_date_switch = true;
    /**
     * True only for runs started from the preview dialog. startVideo resets it to false so that a
     * full render uses every image.
     */
    public static boolean thisispreview;
    public static boolean video_logo_switch = true;
    public static boolean video_crop_switch = true;
    public static boolean video_face_switch = true;
    public static boolean video_face_features = false;
    public static boolean video_face_morph_features = false;
    /**
     * Last frame handed to an encoder. It is written on the worker thread and shown by
     * onProgressUpdate as the live preview.
     */
    public static Bitmap temp_mid_img = null;
    /**
     * Compared case-insensitively in imgOverlay against tiny, small, medium, large and huge; any
     * other value keeps the default size of 135.
     */
    public static String date_size_text = "Medium";
    /**
     * Mesh choice: 1, 5 or 13 selects a landmark set in getMesh, and any other value gets the same
     * set as 1.
     */
    public static int face_mesh_nodes = 13;
    /**
     * Radius in pixels of the dot painted for each source pixel in a morph frame; larger values
     * cover more of the gaps left where a triangle is stretched.
     */
    public static int face_mesh_size = 4;
    static TextView progressText;
    static TextView blockageText;
    static FloatingActionButton generateButton;
    static FloatingActionButton playButton;
    static FloatingActionButton shareButton;
    static FloatingActionButton stopButton;
    static Context appContext;
    /**
     * Milliseconds per frame, kept as text. The MP4 encoder gets a frame rate of
     * 1000/frameDuration (300 gives 1000/300, about 3.3 fps), and the GIF encoder gets the value
     * as its per-frame delay; Integer.parseInt throws if the text is not a number.
     */
    static String frameDuration = "300";
    /**
     * Quality name that doInBackground maps to a divisor: trash 8, low 6, medium 4, high 2, ultra
     * 1, and 4 for anything else. The same number then divides the decode size, the canvas size
     * and the text sizes.
     */
    static String quality = "low";
    /**
     * "square" makes the canvas as tall as it is wide, while "rectangle" uses the screen's own
     * aspect ratio (see imgPrep).
     */
    static String style = "square";
    /**
     * A new VideoCreate replaces this one on each start, because an AsyncTask instance runs only
     * once; the stop button cancels whichever instance is current.
     */
    static VideoCreate videoCreateTask = new VideoCreate();
    static CustomListPrefernece audioPreference = null;
    /**
     * Players for short previews of picked audio. Each pick adds a player and schedules removal of
     * the oldest one after 3 seconds.
     */
    static ArrayList<MediaPlayer> mediaPlayers = new ArrayList<>();
    private static GifImageView anim_photo;
    private static ImageView img_preview;
    static String format = "mp4";
    static String transition = "None";
    static String transitionFrames = "5";
    static String audioName = "None";
    /**
     * The encoders are static because getmidmorphimage writes to them directly; its videoEncoder
     * argument only tells it which of the two to use.
     */
    static AndroidSequenceEncoder mp4Encoder;
    static AnimatedGifEncoder gifEncoder;
    static Animation dropOutAnimation;
    static Animation dropInAnimation;
    /**
     * Display name of the date pattern, matched case-insensitively in getDate: "Jan 1", "Jan 1,
     * 2020" or "200101".
     */
    static String dateFormat = "Jan 1";
    /**
     * Width and height of the face box as percentages of the scaled screen height. They are kept
     * as text and parsed with Double.valueOf in imgPrep.
     */
    static String faceWidthPortion = "40";
    static String faceHeightPortion = "40";
    private static RewardedVideoAd mRewardedVideoAd;
    private static MutativeFab showAd = null;
    /**
     * While ad_Request_Code equals ad_Request_Code_MORPH_PERMISSION, a freshly loaded rewarded ad
     * plays at once and the reward only resets the code to 0. Otherwise a load enables the unlock
     * button and a reward reveals the generate button.
     */
    private static int ad_Request_Code = 0;
    private static int ad_Request_Code_MORPH_PERMISSION = 1;

    /**
     * Writes output as the first track of video plus the AAC file cut to the video's length. Any
     * exception ends the method without output (a partly written file is deleted) and without
     * telling the caller.
     */
    private static void MuxAudio(String video, String audio, String output) {
        try {
            Movie videoMovie = MovieCreator.build(video);
            Movie aacMovie;

            File audioFile = new File(audio);
            Track audioTrack = new AACTrackImpl(new FileDataSourceImpl(audioFile));

            // Video length in seconds is the movie header's duration divided by its timescale; for
            // example 9000 / 600 = 15.0 s. The audio is cut from 0 to that point.
            double cutStart = 0;
            IsoFile inputFile = new IsoFile(video);
            double videoLength = (double) inputFile.getMovieBox().getMovieHeaderBox().getDuration()
                    / inputFile.getMovieBox().getMovieHeaderBox().getTimescale();

            double startTime1 = cutStart;
            double endTime1 = videoLength;

            // Only the first track of the rendered file is carried into the new movie.
            Track videoTrack = videoMovie.getTracks().get(0);

            // When the audio track lists sync samples, both cut points move onto sync-sample
            // times: the start back to the sync at or before 0, and the end forward to the first
            // sync after the video's end.
            if (audioTrack.getSyncSamples() != null && audioTrack.getSyncSamples().length > 0) {
                startTime1 = correctTimeToSyncSample(audioTrack, cutStart, false);
                endTime1 = correctTimeToSyncSample(audioTrack, endTime1, true);
            }

            long currentSample = 0;
            double currentTime = 0;
            double lastTime = -1;
            long startSample1 = -1;
            long endSample1 = -1;

            // Walks the samples while accumulating their start times in seconds, so startSample1
            // and endSample1 end up as the last samples that start no later than startTime1 and
            // endTime1. With 1024-sample frames at 44100 Hz (about 0.02322 s each) and an end of
            // 15 s, sample 645 starts at 14.977 s and sample 646 at 15.0001 s, so endSample1 is
            // 645. Audio shorter than the video leaves endSample1 at its last sample.
            for (int i = 0; i < audioTrack.getSampleDurations().length; i++) {
                long delta = audioTrack.getSampleDurations()[i];
                if (currentTime > lastTime && currentTime <= startTime1) {
                    startSample1 = currentSample;
                }
                if (currentTime > lastTime && currentTime <= endTime1) {
                    endSample1 = currentSample;
                }
                lastTime = currentTime;
                currentTime += (double) delta
                        / (double) audioTrack.getTrackMetaData().getTimescale();
                currentSample++;
            }

            Track audioTrack1 = new CroppedTrack(audioTrack, startSample1, endSample1);

            aacMovie = new Movie();
            aacMovie.addTrack(videoTrack);
            aacMovie.addTrack(audioTrack1);
            // DefaultMp4Builder assembles the two tracks into a new MP4 container, which is
            // written through the file channel; try-with-resources closes the stream even when
            // writing fails.
            Container out = new DefaultMp4Builder().build(aacMovie);

            try (FileOutputStream fos = new FileOutputStream(new File(output))) {
                FileChannel fc = fos.getChannel();
                out.writeContainer(fc);
            }
        } catch (Exception e) {
            // Any failure ends here, including a missing or unreadable audio file. Deleting the
            // output means doInBackground's existence check finds no muxed file and keeps the
            // silent video.
            new File(output).delete();
        }

    }

    /**
     * Returns the time in seconds of a sync sample near cutHere. Sync-sample numbers are 1-based
     * and sorted, hence currentSample + 1 and the binary search, and timeOfSyncSamples[k] holds
     * the start time of the k-th sync sample. With next set it returns the first sync time later
     * than cutHere; otherwise it returns the sync time just before that one; if none is later, it
     * returns the last. Example with syncs at 0, 2 and 4 s: cutHere 3 gives 4 with next and 2
     * without; cutHere 5 gives 4 either way.
     */
    private static double correctTimeToSyncSample(Track track, double cutHere,
                                                  boolean next) {
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];

            if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                // samplenumber is a sync sample
                timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(),
                        currentSample + 1)] = currentTime;
            }
            currentTime += (double) delta
                    / (double) track.getTrackMetaData().getTimescale();
            currentSample++;

        }
        double previous = 0;
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                if (next) {
                    return timeOfSyncSample;
                } else {
                    return previous;
                }
            }
            previous = timeOfSyncSample;
        }
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }

    /**
     * Asks the media scanner, through a broadcast sent from appContext, to index the file so that
     * it shows up in gallery apps; appContext must already be set.
     */
    private static void galleryAddPic(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        appContext.sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns the caption date for an image. The file name is split at "_", and the first eight
     * characters of the second piece are read as yyyyMMdd, so "IMG_20200315_081500.jpg" gives 15
     * March 2020, printed with the chosen pattern ("yyMMdd" prints 200315). A name that does not
     * parse this way falls back to the current date, and an unknown dateFormat keeps "MMM d".
     */
    public static String getDate(String imagepath) {
        String timestamp;
        DateFormat date_Format = new SimpleDateFormat("MMM d", Locale.CANADA);
        switch (dateFormat.toLowerCase()) {
            case "jan 1":
                date_Format = new SimpleDateFormat("MMM d", Locale.CANADA);
                break;
            case "jan 1, 2020":
                date_Format = new SimpleDateFormat("MMM d, yyyy", Locale.CANADA);
                break;
            case "200101":
                date_Format = new SimpleDateFormat("yyMMdd", Locale.CANADA);
                break;
        }

        try {
            String filename = new File(imagepath).getName();
            String[] filenameSplit = filename.split("_");
            int year = Integer.valueOf(filenameSplit[1].substring(0, 4));
            int month = Integer.valueOf(filenameSplit[1].substring(4, 6)) - 1; //because default month is zero-indexed
            int day = Integer.valueOf(filenameSplit[1].substring(6, 8));
            Calendar today = Calendar.getInstance();
            today.set(year, month, day);
            Date date = today.getTime();
            timestamp = date_Format.format(date);

        } catch (Exception e) {
            Date date = Calendar.getInstance().getTime();

            timestamp = date_Format.format(date);
        }
        return timestamp;
    }

    /**
     * Formats a remaining time for the progress text. Negative input returns "almost done...".
     * Otherwise the value is split into days, hours, minutes and seconds, and only the largest
     * non-zero unit and those below it are printed: 90 061 000 ms gives "01:01:01:01", 3 725 000
     * ms gives "01:02:05", and 125 000 ms gives "02:05".
     */
    public static String getDurationBreakdown(long millis) {
        if (millis < 0) {
            return "almost done...";
        }
        StringBuilder sb = new StringBuilder(64);
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        millis -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        if (days > 0) {
            sb.append(String.format(Locale.CANADA, "%02d:%02d:%02d:%02d", days, hours, minutes, seconds));
        } else if (hours > 0) {
            sb.append(String.format(Locale.CANADA, "%02d:%02d:%02d", hours, minutes, seconds));
        } else if (minutes > 0) {
            sb.append(String.format(Locale.CANADA, "%02d:%02d", minutes, seconds));
        }

        // Reached only when days, hours and minutes are all zero, that is under a minute; this
        // includes 0 ms, which prints "0 sec".
        if (days == 0 && minutes == 0 & hours == 0) {
            sb.append(String.format(Locale.CANADA, "%d sec", seconds));
        }
        return (sb.toString());
    }

    /**
     * Returns a fixed mesh for the landmark set chosen by the static face_mesh_nodes setting.
     * nodeIndices lists the 1-based positions, in detector order, of the landmarks imgPrep keeps.
     * triangles name 1-based entries of the ImageFrame point list, in which the kept landmarks
     * come first and imgPrep's four canvas corners follow. Set 1 thus uses points 1 to 5, set 5
     * uses points 1 to 9, and set 13 uses points 1 to 16. imgPrep takes only nodeIndices from this
     * mesh; the morph builds its triangles with the other overload.
     */
    private static Mesh getMesh(int face_mesh_nodes) {
        ArrayList<Integer> nodeIndices = new ArrayList<>();

        int[][] triangles;
        switch (VideoActivity.face_mesh_nodes) {
            case 1: {
                nodeIndices.add(3);
                triangles = new int[][]{
                        //all
                        {1, 2, 3},
                        {1, 3, 4},
                        {1, 4, 5},
                        {1, 5, 2},
                };
                break;
            }
            case 5: {
                nodeIndices.add(1);
                nodeIndices.add(2);
                nodeIndices.add(3);
                nodeIndices.add(5);
                nodeIndices.add(6);
                triangles = new int[][]{
                        //all
                        {6, 1, 7},
                        {6, 1, 2},
                        {6, 2, 9},
                        {8, 9, 2},
                        {2, 8, 5},
                        {8, 5, 4},
                        {4, 7, 8},
                        {1, 4, 7},
                        //infill
                        {1, 2, 3},
                        {2, 3, 5},
                        {3, 4, 5},
                        {1, 3, 4}
                };
                break;
            }
            case 13: {
                // Keeps landmarks 1 to 12, so the four corners become points 13 to 16, which are
                // the numbers used in the triangles below.
                for (int i = 1; i < 13; ++i) {
                    nodeIndices.add(i);
                }
                triangles = new int[][]{
                        //all
                        {13, 9, 1},
                        {13, 1, 2},
                        {13, 2, 10},
                        {13, 10, 16},
                        {13, 9, 14},
                        {9, 7, 14},
                        {14, 7, 11},
                        {14, 11, 5},
                        {14, 5, 4},
                        {14, 4, 15},
                        {15, 4, 6},
                        {15, 6, 12},
                        {15, 12, 8},
                        {15, 8, 10},
                        {15, 10, 16},
                        //infill
                        {9, 1, 7},
                        {1, 2, 3},
                        {2, 10, 8},
                        {2, 3, 8},
                        {3, 8, 12},
                        {1, 3, 7},
                        {3, 7, 11},
                        {3, 11, 12},
                        {5, 11, 12},
                        {5, 6, 12},
                        {4, 5, 6}
                };
                break;
            }
            // Any other setting gets the same node and triangle set as case 1.
            default: {
                nodeIndices.add(3);

                triangles = new int[][]{
                        //all
                        {1, 2, 3},
                        {1, 3, 4},
                        {1, 4, 5},
                        {1, 5, 2},
                };
            }

        }
        return new Mesh(triangles, nodeIndices);
    }

    /**
     * Converts a Delaunay triangulation of verts back into 1-based indices into verts, so that the
     * same triangle can be looked up in both images' point lists. Each corner is matched by exact
     * x and y against verts in order, the first match wins, and a corner with no match stays 0.
     * The node lists repeat those of getMesh(int), and the triangle conversion is identical in
     * every case. Vector2D holds doubles built from these same integer points, which is why exact
     * comparison finds them.
     */
    private static Mesh getMesh(ArrayList<Point> verts, List<Triangle2D> triangles) {
        ArrayList<Integer> nodeIndices = new ArrayList<>();

        int[][] triangles2;
        switch (VideoActivity.face_mesh_nodes) {
            case 1: {
                nodeIndices.add(3);
                triangles2 = new int[triangles.size()][3];
                for (int i = 0; i < triangles.size(); i++) {
                    Triangle2D triangle2D = triangles.get(i);
                    int index_a = 0, index_b = 0, index_c = 0;
                    for (int j = 0; j < verts.size(); j++) {
                        if (triangle2D.a.x == verts.get(j).x & triangle2D.a.y == verts.get(j).y) {
                            index_a = j + 1;
                            break;
                        }
                    }
                    for (int j = 0; j < verts.size(); j++) {
                        if (triangle2D.b.x == verts.get(j).x & triangle2D.b.y == verts.get(j).y) {
                            index_b = j + 1;
                            break;
                        }
                    }
                    for (int j = 0; j < verts.size(); j++) {
                        if (triangle2D.c.x == verts.get(j).x & triangle2D.c.y == verts.get(j).y) {
                            index_c = j + 1;
                            break;
                        }
                    }
                    int[] triangle = new int[]{index_a, index_b, index_c};
                    triangles2[i] = triangle;
                    Log.d("MorphVerts", triangles2[i][0] + "," + triangles2[i][1] + "," + triangles2[i][2]);
                }
                break;
            }
            case 5: {

                nodeIndices.add(1);
                nodeIndices.add(2);
                nodeIndices.add(3);
                nodeIndices.add(5);
                nodeIndices.add(6);
                triangles2 = new int[triangles.size()][3];
                for (int i = 0; i < triangles.size(); i++) {
                    Triangle2D triangle2D = triangles.get(i);
                    int index_a = 0, index_b = 0, index_c = 0;
                    for (int j = 0; j < verts.size(); j++) {
                        if (triangle2D.a.x == verts.get(j).x & triangle2D.a.y == verts.get(j).y) {
                            index_a = j + 1;
                            break;
                        }
                    }
                    for (int j = 0; j < verts.size(); j++) {
                        if (triangle2D.b.x == verts.get(j).x & triangle2D.b.y == verts.get(j).y) {
                            index_b = j + 1;
                            break;
                        }
                    }
                    for (int j = 0; j < verts.size(); j++) {
                        if (triangle2D.c.x == verts.get(j).x & triangle2D.c.y == verts.get(j).y) {
                            index_c = j + 1;
                            break;
                        }
                    }
                    int[] triangle = new int[]{index_a, index_b, index_c};
                    triangles2[i] = triangle;
                    Log.d("MorphVerts", triangles2[i][0] + "," + triangles2[i][1] + "," + triangles2[i][2]);
                }
                break;
            }
            case 13: {
                for (int i = 1; i < 13; ++i) {
                    nodeIndices.add(i);
                }
                triangles2 = new int[triangles.size()][3];
                for (int i = 0; i < triangles.size(); i++) {
                    Triangle2D triangle2D = triangles.get(i);
                    int index_a = 0, index_b = 0, index_c = 0;
                    for (int j = 0; j < verts.size(); j++) {
                        if (triangle2D.a.x == verts.get(j).x & triangle2D.a.y == verts.get(j).y) {
                            index_a = j + 1;
                            break;
                        }
                    }
                    for (int j = 0; j < verts.size(); j++) {
                        if (triangle2D.b.x == verts.get(j).x & triangle2D.b.y == verts.get(j).y) {
                            index_b = j + 1;
                            break;
                        }
                    }
                    for (int j = 0; j < verts.size(); j++) {
                        if (triangle2D.c.x == verts.get(j).x & triangle2D.c.y == verts.get(j).y) {
                            index_c = j + 1;
                            break;
                        }
                    }
                    int[] triangle = new int[]{index_a, index_b, index_c};
                    triangles2[i] = triangle;
                    Log.d("MorphVerts", triangles2[i][0] + "," + triangles2[i][1] + "," + triangles2[i][2]);
                }
                break;
            }
            default: {
                nodeIndices.add(3);
                triangles2 = new int[triangles.size()][3];
                for (int i = 0; i < triangles.size(); i++) {
                    Triangle2D triangle2D = triangles.get(i);
                    int index_a = 0, index_b = 0, index_c = 0;
                    for (int j = 0; j < verts.size(); j++) {
                        if (triangle2D.a.x == verts.get(j).x & triangle2D.a.y == verts.get(j).y) {
                            index_a = j + 1;
                            break;
                        }
                    }
                    for (int j = 0; j < verts.size(); j++) {
                        if (triangle2D.b.x == verts.get(j).x & triangle2D.b.y == verts.get(j).y) {
                            index_b = j + 1;
                            break;
                        }
                    }
                    for (int j = 0; j < verts.size(); j++) {
                        if (triangle2D.c.x == verts.get(j).x & triangle2D.c.y == verts.get(j).y) {
                            index_c = j + 1;
                            break;
                        }
                    }
                    int[] triangle = new int[]{index_a, index_b, index_c};
                    triangles2[i] = triangle;
                    Log.d("MorphVerts", triangles2[i][0] + "," + triangles2[i][1] + "," + triangles2[i][2]);
                }
            }

        }
        return new Mesh(triangles2, nodeIndices);
    }

    /**
     * Lists the .aac files in Global.root_path, with the extension matched case-insensitively,
     * sorted by path. It returns null when that folder is unset or is not a directory, and an
     * empty array when the folder holds no such file; loadAudioEntries and the video_audio click
     * treat these two results differently.
     */
    public static File[] getaudiofiles() {

        File[] files = null;
        Global.getInstance(appContext);
        File pth = Global.root_path;
        if (pth == null) {
            return files;
        }
        if (pth.isDirectory()) {

            files = pth.listFiles((dir, name) -> {
                String lowerName = name.toLowerCase();
                boolean isAac = lowerName.endsWith(".aac");

                return isAac;
            });
            Arrays.sort(files);


        }
        return files;
    }

    /**
     * Cross-fades two bitmaps into a new one the size of temp_img: temp_img is drawn with alpha
     * 255 − 255·pos/frames, and bcopy is drawn over it with the remaining alpha. With frames 5 and
     * pos 2, 2/5 = 0.4, so the first image gets alpha 153 and the second 102; pos 0 gives the
     * first image only. bcopy is drawn at the origin without scaling. Any exception, such as a
     * null input, returns null, which callers skip through their null checks.
     */
    private static Bitmap getmidimage(Bitmap temp_img, Bitmap bcopy, int frames, int pos) {
        Bitmap ret_img;
        try {
            ret_img = Bitmap.createBitmap(temp_img.getWidth(), temp_img.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(ret_img);
            Paint paint = new Paint();
            int alpha = 255 - (int) (((float) pos / frames) * (255));
            paint.setAlpha(alpha);
            c.drawBitmap(temp_img, 0, 0, paint);
            paint.setAlpha(255 - alpha);
            c.drawBitmap(bcopy, 0, 0, paint);
        } catch (Exception e) {
            return null;
        }
        return ret_img;
    }

    /**
     * Renders the in-between images of a triangle-mesh morph from temp_img to bcopy and hands them
     * to the encoder whose class videoEncoder has. Both frames need imgPrep landmark lists of the
     * same length and order; if either frame is null, nothing is written. Each triangle moves in a
     * straight line from its source corners toward its target corners, while the colours blend
     * from the source pixel toward the target image.
     */
    private static void getmidmorphimage(final ImageFrame temp_img, final ImageFrame bcopy, final int frames, int pos, int quality, Bitmap icon_img, String date, Object videoEncoder) {
        Log.i("MorphingMid", (temp_img == null) + ", " + (bcopy == null));
        if (temp_img == null || bcopy == null) {
            return;
        }
        ArrayList<Bitmap> ret_img = new ArrayList<Bitmap>();
        ArrayList<Canvas> c = new ArrayList<Canvas>();
        Paint paint = new Paint();
        ArrayList<Transformation> transformations = new ArrayList<Transformation>();
        try {
            // One blank canvas is made per in-between frame. All painting below lands on these
            // canvases, so areas no triangle reaches stay transparent.
            for (int i = 0; i < frames; i++) {
                Bitmap b = Bitmap.createBitmap(temp_img.getImage().getWidth(), temp_img.getImage().getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);
                ret_img.add(b);
                c.add(canvas);
            }
            // The triangulation comes from a third image: getmidimage(…, 3, 2) weights the first
            // image 85/255 and the second 170/255, and imgPrep reframes that blend and detects its
            // landmarks. imgPrep returns null when it finds no face in the blend.
            ImageFrame mid_img = imgPrep(quality, getmidimage(temp_img.getImage(), bcopy.getImage(), 3, 2), appContext);

            Vector<Vector2D> vector2DS = new Vector<>();
            for (Point vert : mid_img.getVerts()) {
                vector2DS.add(new Vector2D(vert.x, vert.y));
            }
            // Exceptions from the triangulator are swallowed, so the method continues with
            // whatever triangle list the triangulator holds.
            DelaunayTriangulator delaunayTriangulator = new DelaunayTriangulator(vector2DS);
            try {
                delaunayTriangulator.triangulate();
            } catch (Exception e) {
            }
            List<Triangle2D> triangleList = delaunayTriangulator.getTriangles();
            // The indices refer to the blend's point list and are then used unchanged on
            // temp_img's and bcopy's lists, which relies on all three lists having the same length
            // and order.
            int[][] triangles = getMesh(mid_img.getVerts(), triangleList).triangles;
            for (int i = 0; i < frames; i++) {
                ArrayList<float[][]> offsets = new ArrayList<>();
                ArrayList<float[][]> matrices = new ArrayList<>();
                for (int j = 0; j < triangles.length; j++) {
                    ArrayList<Point> epoints = temp_img.getVerts();
                    // Each triangle becomes a 3 × 3 matrix with its corners as columns (an x row,
                    // a y row and a row of ones). An affine map T with T·a = target is therefore
                    // target·a⁻¹.
                    float a[][] = new float[][]{
                            {epoints.get(triangles[j][0] - 1).x, epoints.get(triangles[j][1] - 1).x, epoints.get(triangles[j][2] - 1).x},
                            {epoints.get(triangles[j][0] - 1).y, epoints.get(triangles[j][1] - 1).y, epoints.get(triangles[j][2] - 1).y},
                            {1, 1, 1}
                    };
                    float a_inv[][] = matrixInverse(a);
                    ArrayList<Point> dpoints = bcopy.getVerts();
                    float b[][] = new float[][]{
                            {dpoints.get(triangles[j][0] - 1).x, dpoints.get(triangles[j][1] - 1).x, dpoints.get(triangles[j][2] - 1).x},
                            {dpoints.get(triangles[j][0] - 1).y, dpoints.get(triangles[j][1] - 1).y, dpoints.get(triangles[j][2] - 1).y},
                            {1, 1, 1}
                    };
                    // For frame i the corners move the fraction i/frames of the way from source to
                    // target: with 5 frames, frame 2 moves them 40% of the way and frame 0 keeps
                    // the source triangle. The row of ones is zero in the offset, so it stays ones
                    // after the addition.
                    float offset[][] = matrixSubtract(((float) i) / (float) frames, b, a);
                    offsets.add(offset);
                    // trans = (a + offset)·a⁻¹ maps any source point in the triangle to its
                    // position in frame i. If a triangle's corners lie on one line, its
                    // determinant is 0 and the float division yields infinite or NaN entries.
                    float trans[][] = matrixMultiply(1, new float[][]{
                            {a[0][0] + offset[0][0], a[0][1] + offset[0][1], a[0][2] + offset[0][2]},
                            {a[1][0] + offset[1][0], a[1][1] + offset[1][1], a[1][2] + offset[1][2]},
                            {1, 1, 1}
                    }, a_inv, 3, 3, 3);
                    matrices.add(trans);
                }
                Transformation transformation = new Transformation(offsets, matrices);
                transformations.add(transformation);
            }
            // Every source pixel is tested against every triangle, and for each triangle that
            // contains it the pixel is painted into every frame, so the work grows with width ×
            // height × triangles × frames.
            for (int x = 0; x < temp_img.getImage().getWidth(); x++) {
                for (int y = 0; y < temp_img.getImage().getHeight(); y++) {
                    for (int j = 0; j < triangles.length; j++) {
                        for (int k = 0; k < frames; k++) {
                            if (point_inside_trigon(new Point(x, y), temp_img.getVerts().get(triangles[j][0] - 1), temp_img.getVerts().get(triangles[j][1] - 1), temp_img.getVerts().get(triangles[j][2] - 1))) {
                                float[][] coords = {
                                        {x},
                                        {y},
                                        {1},
                                };
                                // Computes where the pixel lands in frame k. The landed position
                                // is clamped into bcopy's bounds only for reading its colour; the
                                // dot itself is drawn at the unclamped position.
                                float[][] coords_mapped = matrixMultiply(1, transformations.get(k).matrices.get(j), coords, 3, 3, 1);
                                int mapped_x = (int) coords_mapped[0][0];
                                if (mapped_x >= bcopy.getImage().getWidth()) {
                                    mapped_x = bcopy.getImage().getWidth() - 1;
                                }
                                int mapped_y = (int) coords_mapped[1][0];
                                if (mapped_y >= bcopy.getImage().getHeight()) {
                                    mapped_y = bcopy.getImage().getHeight() - 1;
                                }
                                if (mapped_x < 0) {
                                    mapped_x = 0;
                                }
                                if (mapped_y < 0) {
                                    mapped_y = 0;
                                }
                                // The colour moves from the source pixel toward bcopy's pixel at
                                // the landed position by k/frames: frame 0 uses the source colour,
                                // and with 5 frames, frame 4 is 80% of the way.
                                int pixel_color = (int) new ArgbEvaluator().evaluate(k / (float) frames, temp_img.getImage().getPixel(x, y), bcopy.getImage().getPixel(mapped_x, mapped_y));
                                paint.setColor(pixel_color);
                                c.get(k).drawCircle(coords_mapped[0][0], coords_mapped[1][0], face_mesh_size, paint);
                            }

                        }

                    }
                }
            }
            // Debug overlay: magenta dots on the target corners and cyan dots on the source
            // corners, plus, in each frame, the in-between triangle outlined in blue with
            // dark-grey corners. The stroke width 8 / quality is integer division, so quality 6
            // gives 1 and quality 1 gives 8.
            if (video_face_morph_features) {
                Paint morphPaint = new Paint();
                for (int j = 0; j < triangles.length; j++) {
                    for (int k = 0; k < frames; k++) {
                        morphPaint.setColor(Color.MAGENTA);
                        c.get(k).drawCircle(bcopy.getVerts().get(triangles[j][0] - 1).x, bcopy.getVerts().get(triangles[j][0] - 1).y, 5, morphPaint);
                        c.get(k).drawCircle(bcopy.getVerts().get(triangles[j][1] - 1).x, bcopy.getVerts().get(triangles[j][1] - 1).y, 5, morphPaint);
                        c.get(k).drawCircle(bcopy.getVerts().get(triangles[j][2] - 1).x, bcopy.getVerts().get(triangles[j][2] - 1).y, 5, morphPaint);
                        morphPaint.setColor(Color.CYAN);
                        c.get(k).drawCircle(temp_img.getVerts().get(triangles[j][0] - 1).x, temp_img.getVerts().get(triangles[j][0] - 1).y, 5, morphPaint);
                        c.get(k).drawCircle(temp_img.getVerts().get(triangles[j][1] - 1).x, temp_img.getVerts().get(triangles[j][1] - 1).y, 5, morphPaint);
                        c.get(k).drawCircle(temp_img.getVerts().get(triangles[j][2] - 1).x, temp_img.getVerts().get(triangles[j][2] - 1).y, 5, morphPaint);
                        Path path = new Path();
                        Paint pathPaint = new Paint();
                        pathPaint.setColor(Color.BLUE);
                        pathPaint.setStyle(Paint.Style.STROKE);
                        pathPaint.setStrokeWidth(8 / quality);
                        path.moveTo(temp_img.getVerts().get(triangles[j][0] - 1).x + transformations.get(k).offsets.get(j)[0][0], temp_img.getVerts().get(triangles[j][0] - 1).y + transformations.get(k).offsets.get(j)[1][0]);
                        path.lineTo(temp_img.getVerts().get(triangles[j][1] - 1).x + transformations.get(k).offsets.get(j)[0][1], temp_img.getVerts().get(triangles[j][1] - 1).y + transformations.get(k).offsets.get(j)[1][1]);
                        path.lineTo(temp_img.getVerts().get(triangles[j][2] - 1).x + transformations.get(k).offsets.get(j)[0][2], temp_img.getVerts().get(triangles[j][2] - 1).y + transformations.get(k).offsets.get(j)[1][2]);
                        path.close();
                        c.get(k).drawPath(path, pathPaint);
                        path.reset();
                        morphPaint.setColor(Color.DKGRAY);
                        c.get(k).drawCircle(temp_img.getVerts().get(triangles[j][0] - 1).x + transformations.get(k).offsets.get(j)[0][0], temp_img.getVerts().get(triangles[j][0] - 1).y + transformations.get(k).offsets.get(j)[1][0], 5, morphPaint);
                        c.get(k).drawCircle(temp_img.getVerts().get(triangles[j][1] - 1).x + transformations.get(k).offsets.get(j)[0][1], temp_img.getVerts().get(triangles[j][1] - 1).y + transformations.get(k).offsets.get(j)[1][1], 5, morphPaint);
                        c.get(k).drawCircle(temp_img.getVerts().get(triangles[j][2] - 1).x + transformations.get(k).offsets.get(j)[0][2], temp_img.getVerts().get(triangles[j][2] - 1).y + transformations.get(k).offsets.get(j)[1][2], 5, morphPaint);
                    }
                }
            }
            // Logo, date and numbered points go onto every frame; the numbers sit at temp_img's
            // landmark positions, not at the moved ones. A frame whose overlay throws is kept
            // without it.
            for (int k = 0; k < frames; k++) {
                try {
                    ret_img.set(k, imgOverlay(quality, ret_img.get(k), icon_img, date, temp_img.getVerts()));
                } catch (Exception e) {
                    //do nothing
                }
            }
            // The encoder is chosen by the argument's exact class, but the frames go to the static
            // mp4Encoder or gifEncoder, which doInBackground has already opened. An argument of
            // any other class writes nothing.
            if (videoEncoder.getClass() == AndroidSequenceEncoder.class) {
                for (int k = 0; k < frames; k++) {
                    if (ret_img.get(k) != null) {
                        try {
                            mp4Encoder.encodeImage(ret_img.get(k));
                            temp_mid_img = ret_img.get(k);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                }
            } else if (videoEncoder.getClass() == AnimatedGifEncoder.class) {
                for (int k = 0; k < frames; k++) {
                    if (ret_img.get(k) != null) {
                        try {
                            gifEncoder.addFrame(ret_img.get(k));
                            temp_mid_img = ret_img.get(k);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Draws the caption layers directly onto temp, which must be mutable, and returns that same
     * bitmap; null in gives null out. Sizes follow the bitmap width: offset_y = width / 5 is the
     * logo's far corner and offset_x = offset_y / 5 its near corner. For a frame 270 pixels wide,
     * offset_y is 54 and offset_x is 10, so the logo fills (10,10)–(54,54).
     */
    public static Bitmap imgOverlay(int quality, Bitmap temp, Bitmap icon, String date, ArrayList<Point> points) {
        Paint paint_back;
        Paint paint;
        int text_size;
        String text;
        Rect textBounds;
        if (temp == null) {
            return null;
        }
        Canvas c = new Canvas(temp);
        int offset_y = temp.getWidth() / 5;
        if (video_logo_switch) {
            int offset_x = offset_y / 5;
            c.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new Rect(offset_x, offset_x, offset_y, offset_y), null);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
            paint.setTextSize((35 / quality));
            textBounds = new Rect();
            paint.setColor(Color.WHITE);
            paint.getTextBounds("Selfie A Day", 0, 12, textBounds);
            // The caption is centred under the logo at x = (offset_x + offset_y)/2 − textWidth/2,
            // with its baseline offset_x/2 below the logo. It is drawn first in white, shifted
            // right and down by offset_x/10, and then in black, which gives a drop shadow. The
            // text size 35 / quality is integer division, for example 5 at quality 6.
            int x = (int) (offset_x * 0.5 + offset_y * 0.5 - textBounds.width() * 0.5);
            c.drawText("Selfie A Day", x + offset_x / 10f, (offset_x / 2f) + offset_y + offset_x / 10f, paint);
            paint.setColor(Color.BLACK);
            c.drawText("Selfie A Day", x, (offset_x / 2f) + offset_y, paint);
        }
        if (show_date_switch) {
            int offset_x = offset_y / 5;
            int text_size_general = 135;
            // Size names map to 40, 80, 120, 160 or 200 before division by quality, so medium at
            // quality 4 gives 30. An unmatched name keeps 135, and "huge" is the last case, so no
            // break is needed after it.
            switch (date_size_text.toLowerCase()) {
                case "tiny": {
                    text_size_general = 40;
                    break;
                }
                case "small": {
                    text_size_general = 80;
                    break;
                }
                case "medium": {
                    text_size_general = 120;
                    break;
                }
                case "large": {
                    text_size_general = 160;
                    break;
                }
                case "huge": {
                    text_size_general = 200;
                }

            }
            paint_back = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
            paint_back.setTextSize(text_size_general / quality);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
            paint.setTextSize(paint_back.getTextSize());
            paint.setColor(Color.WHITE);

            textBounds = new Rect();
            text = date;
            // Bounds are measured for the date text, and drawing at width − bounds.right and
            // height − bounds.bottom puts the text's right and bottom edges on the frame's edges.
            // The white copy goes there, and the black copy (paint_back keeps Paint's default
            // black) goes text_size = 0.2·offset_x pixels up and to the left; for offset_x 10 that
            // is 2 pixels.
            paint_back.getTextBounds(text, 0, text.length(), textBounds);
            text_size = (int) (0.2 * offset_x);
            c.drawText(text, c.getWidth() - textBounds.right, c.getHeight() - textBounds.bottom, paint);
            c.drawText(text, c.getWidth() - textBounds.right - text_size, c.getHeight() - textBounds.bottom - text_size, paint_back);
        }
        // Numbers each point from 1 in list order, drawing white one pixel below and right of
        // black. With imgPrep's lists, the last four numbers mark the canvas corners. The text
        // size 72 / quality uses integer division.
        if (video_face_features) {
            //draw face highlights
            Log.i("ImageOverlay", "videofacefeature: " + video_face_features + ", verts: " + (points == null));
            if (points != null) {
                Paint textPaint = new Paint();
                textPaint.setColor(Color.BLACK);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                textPaint.setStrokeWidth(2f);
                text_size = 72;
                textPaint.setTextSize(text_size / quality);
                Paint textBack = new Paint();
                textBack.setColor(Color.WHITE);
                textBack.setStyle(Paint.Style.FILL_AND_STROKE);
                textBack.setStrokeWidth(2f);
                textBack.setTextSize(text_size / quality);
                int number = 0;
                for (Point point : points) {
                    number++;
                    c.drawText(String.valueOf(number), point.x + 1, point.y + 1, textBack);
                    c.drawText(String.valueOf(number), point.x, point.y, textPaint);
                }
            }
        }
        return temp;
    }

    /**
     * The face with the largest width × height; the first of equals.
     */
    private static Face largestFace(SparseArray<Face> faces) {
        // Starts with index 0 as the largest, so the caller must pass a non-empty array; imgPrep
        // checks the size before calling.
        int max_i = 0;
        for (int index = 0; index < faces.size(); index++) {
            if ((faces.valueAt(index).getWidth() * faces.valueAt(index).getHeight()) > (faces.valueAt(max_i).getWidth() * faces.valueAt(max_i).getHeight())) {
                max_i = index;
            }
        }
        return faces.valueAt(max_i);
    }

    /**
     * Reframes a decoded image onto a canvas of screen size divided by quality. It returns the
     * canvas with its landmark points, or returns null when face mode finds no face. In face mode
     * the image is scaled and moved so that the largest face fills a centred box, and detection
     * then runs again on the canvas to get landmarks in canvas coordinates. Otherwise the image is
     * centre-cropped or stretched, and the points are null. context must be an Activity, because
     * its display size sets the canvas.
     */
    public static ImageFrame imgPrep(int quality, Bitmap temp, Context context) {
        if (temp == null) {
            return null;
        }
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Canvas size: for a 1080 × 2160 screen at quality 4, dip_x is 270 and dip_y is 540, which
        // gives 270 × 270 for "square" and 270 × 540 for "rectangle". An unmatched style keeps the
        // square size.
        int dip_x = size.x / quality;
        int dip_y = size.y / quality;
        int dip_final_y = dip_x;
        switch (style.toLowerCase()) {
            case "rectangle": {
                dip_final_y = dip_y;
                break;
            }
            case "square": {
                dip_final_y = dip_x;
                break;
            }

        }
        Bitmap bitmap = Bitmap.createBitmap(dip_x, dip_final_y, Bitmap.Config.ARGB_8888);
        ArrayList<Point> points = new ArrayList<Point>();
        Canvas c = new Canvas(bitmap);
        if (video_face_switch) {
            // A new detector is built on each call, with landmarks on and tracking and
            // classification off, and it is released before each return in this branch.
            FaceDetector detector = new FaceDetector.Builder(context)
                    .setTrackingEnabled(false)
                    .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                    .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                    .build();

            SparseArray<Face> faces = detector.detect(new Frame.Builder().setBitmap(temp).build());
            // When the detector is not operational, a toast is attempted and face mode is switched
            // off for later calls, while this call carries on. The toast is wrapped in a try
            // because imgPrep runs on the render's worker thread.
            if (!detector.isOperational()) {
                try {
                    Toast.makeText(context, "Face detector dependencies are not yet available.", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                video_face_switch = false;
            }
            if (faces.size() == 0) {
                detector.release();
                return null;
            }
            Log.i("canvas", "video face switch: " + video_face_switch);
            //make an invisible rect on canvas, both sides sized from the screen height
            int x = (int) (dip_y * (Double.valueOf(faceWidthPortion) / 100));
            // Both box sides are percentages of dip_y: with dip_y 540 and portions of 40 and 50,
            // the box is 216 × 270.
            int y = (int) (dip_y * (Double.valueOf(faceHeightPortion) / 100));
            // Centres the box; on a 270 × 270 canvas, a 216 × 270 box starts at (27, 0).
            int box_left = (dip_x - x) / 2;
            int box_top = (dip_final_y - y) / 2;
            Rect rect = new Rect(box_left, box_top, x + box_left, y + box_top);

            Paint rectPaint = new Paint();
            rectPaint.setColor(Color.GREEN);
            rectPaint.setStyle(Paint.Style.STROKE);
            rectPaint.setStrokeWidth(5);

            Paint rectPaint2 = new Paint();
            rectPaint2.setColor(Color.RED);
            rectPaint2.setStyle(Paint.Style.STROKE);
            rectPaint2.setStrokeWidth(5);

            Paint paint = new Paint();
            paint.setColor(Color.BLUE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8 / quality);
            Face thisFace = largestFace(faces);
            float face_left = thisFace.getPosition().x;
            float face_top = thisFace.getPosition().y;
            float face_x_long = thisFace.getWidth();
            float face_y_long = thisFace.getHeight();
            float scale = 1;
            // The face's shorter side sets the scale. A 100 × 120 face is scaled so that its width
            // fills the box width, 216 / 100 = 2.16, while a 120 × 100 face is scaled so that its
            // height fills the box height, 270 / 100 = 2.7.
            if (face_y_long <= face_x_long) {
                scale = (float) rect.height() / face_y_long;
            } else {
                scale = (float) rect.width() / face_x_long;
            }
            // The offsets put the scaled face's top-left corner on the box's top-left corner. The
            // whole image is then drawn at that scale, and any parts outside the canvas are cut
            // off.
            int offset_left = rect.left - (int) (face_left * scale);
            int offset_top = rect.top - (int) (face_top * scale);
            c.drawBitmap(temp, new Rect(0, 0, temp.getWidth(), temp.getHeight()), new Rect(offset_left, offset_top, (int) (offset_left + temp.getWidth() * scale), (int) (offset_top + scale * temp.getHeight())), null);
            // Detection runs again on the reframed canvas, so that the landmark positions are in
            // the coordinates of the bitmap being returned.
            faces = detector.detect(new Frame.Builder().setBitmap(bitmap).build());
            if (faces.size() == 0) {
                detector.release();
                return null;
            }
            // The canvas may hold fewer faces, in another order: the largest is picked again.
            thisFace = largestFace(faces);
            face_left = thisFace.getPosition().x;
            face_top = thisFace.getPosition().y;
            face_x_long = thisFace.getWidth();
            face_y_long = thisFace.getHeight();
            float face_right = face_left + face_x_long;
            float face_bottom = face_top + face_y_long;
            // Debug frames: a green rounded rectangle on the detected face and a red one on the
            // target box.
            if (video_face_features) {

                c.drawRoundRect(new RectF(face_left, face_top, face_right, face_bottom), 2, 2, rectPaint);
                c.drawRoundRect(new RectF(rect), 2, 2, rectPaint2);
            }

            int mesh_counter = 0;
            // Only the mesh's node list is used here, and getMesh chooses it from the
            // face_mesh_nodes setting.
            Mesh mesh = getMesh(1);
            ArrayList<Integer> indices = mesh.nodeIndices;
            // Landmarks are counted from 1 in the order the detector returns them, and only those
            // whose count appears in the node list are kept, in that same order.
            for (Landmark landmark : thisFace.getLandmarks()) {

                int cx = (int) landmark.getPosition().x;
                int cy = (int) landmark.getPosition().y;
                mesh_counter++;
                if (indices.contains(mesh_counter)) {
                    points.add(new Point(cx, cy));//add a landmark point of nodeIndices array
                }


            }
            // The four canvas corners are appended last (top-left, bottom-left, bottom-right,
            // top-right) so that the morph mesh reaches the frame edges. Their numbers continue
            // after the landmarks, for example 13 to 16 for the 12-landmark set.
            points.add(new Point(0, 0));
            points.add(new Point(0, dip_final_y));
            points.add(new Point(dip_x, dip_final_y));
            points.add(new Point(dip_x, 0));
            Log.i("MorphVerts", String.valueOf(points.size()));
            detector.release();
        } else {
            // Without face mode, scaleCropToFit fills the canvas by cropping around the centre;
            // with cropping off, the image is stretched to the canvas, so its aspect ratio may
            // change.
            if (video_crop_switch) {
                Bitmap finalcropimage = scaleCropToFit(temp, c.getWidth(), c.getHeight());
                c.drawBitmap(finalcropimage, new Rect(0, 0, finalcropimage.getWidth(), finalcropimage.getHeight()), new Rect(0, 0, finalcropimage.getWidth(), finalcropimage.getHeight()), null);
            } else {
                c.drawBitmap(temp, new Rect(0, 0, temp.getWidth(), temp.getHeight()), new Rect(0, 0, c.getWidth(), c.getHeight()), null);
            }
            // Null points mean imgOverlay draws no numbers, and startVideo refuses the morph
            // transition while face mode is off.
            points = null;
        }
        return new ImageFrame(bitmap, points);
    }

    /**
     * Returns true when a running task's base activity belongs to myPackage. The check runs only
     * when SDK_INT is at least Q, so on older versions the method returns false. onPostExecute
     * shows its notification only when the result is false.
     */
    public static boolean isMainActivityRunning(Context context, String myPackage) {
        ActivityManager m = (ActivityManager)
                context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList =
                m.getRunningTasks(Integer.MAX_VALUE);

        for (int i = 0; i < runningTaskInfoList.size(); i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (runningTaskInfoList.get(i).baseActivity.getPackageName().equals(myPackage)) {
                    Log.i("Alarmservice", "app is open");
                    return true;
                }
            }

        }

        Log.i("AlarmService", "app is closed");
        return false;
    }

    /**
     * Requests the rewarded ad named by Global's AdUnitReward1; the result arrives in
     * onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad.
     */
    private static void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(Global.getInstance(appContext).AdUnitReward1,
                new AdRequest.Builder().build());
    }

    /**
     * Determinant of a 3 × 3 matrix by expansion along row 0, using the cyclic column indices
     * (i+1)%3 and (i+2)%3 for each cofactor. For the corner matrix of (0,0), (1,0) and (0,1), that
     * is rows {0,1,0}, {0,0,1} and {1,1,1}, only the i = 1 term is non-zero, and the result is 1.
     */
    public static float matrixDet(float[][] M) {
        float det = 0;
        for (int i = 0; i < 3; ++i) {
            det += M[0][i] * (M[1][(i + 1) % 3] * M[2][(i + 2) % 3] - M[1][(i + 2) % 3] * M[2][(i + 1) % 3]);
        }
        return det;
    }

    /**
     * Inverse of a 3 × 3 matrix, computed as the transposed cofactor matrix divided by the
     * determinant. The cyclic indices give each cofactor its sign without a separate (−1)^(i+j)
     * factor. matrixDet is recomputed for each of the nine entries, and a zero determinant gives
     * infinite or NaN entries rather than an exception.
     */
    public static float[][] matrixInverse(float[][] M) {
        float[][] inv_M = new float[3][3];
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                inv_M[i][j] = (M[(j + 1) % 3][(i + 1) % 3] * M[(j + 2) % 3][(i + 2) % 3] - M[(j + 1) % 3][(i + 2) % 3] * M[(j + 2) % 3][(i + 1) % 3]) / matrixDet(M);
            }
        }
        return inv_M;
    }

    /**
     * Returns alpha·A·B, where A is m × p and B is p × q. The sizes are passed in rather than read
     * from the arrays. getmidmorphimage uses this for 3×3 by 3×3 and 3×3 by 3×1 products.
     */
    public static float[][] matrixMultiply(float alpha, float A[][], float B[][], int m, int p, int q) {
        float[][] C = new float[m][q];
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < q; j++) {
                for (int k = 0; k < p; k++) {
                    C[i][j] = C[i][j] + alpha * A[i][k] * B[k][j];
                }
            }
        }
        return C;
    }

    /**
     * Returns (A − B) × factor, element by element, for 3 × 3 matrices only.
     */
    public static float[][] matrixSubtract(float factor, float A[][], float B[][]) {
        float[][] subtract = new float[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float temp = A[i][j] - B[i][j];
                temp *= factor;
                subtract[i][j] = temp;
            }
        }
        return subtract;
    }

    /**
     * Tests whether s lies inside triangle abc, for either winding, using the signs of integer
     * cross products. s_ab records which side of a→b s is on; s must lie on the opposite side of
     * a→c and on the same side of b→c. Example: with a(0,0), b(10,0), c(0,10) and s(2,2), the
     * three products are 20, −20 and 60, so s is inside. A zero product counts as "not positive".
     */
    public static boolean point_inside_trigon(Point s, Point a, Point b, Point c) {
        int as_x = s.x - a.x;
        int as_y = s.y - a.y;
        boolean s_ab = (b.x - a.x) * as_y - (b.y - a.y) * as_x > 0;
        if ((c.x - a.x) * as_y - (c.y - a.y) * as_x > 0 == s_ab) return false;
        if ((c.x - b.x) * (s.y - b.y) - (c.y - b.y) * (s.x - b.x) > 0 != s_ab) return false;
        return true;
    }

    /**
     * Scales original to cover the whole target, centres it and crops the overflow. It first fits
     * the height, and if that leaves gaps at the sides (xOffset > 0) it fits the width instead and
     * crops top and bottom. Example, 3000 × 4000 into 270 × 270: the height fit gives width 202
     * and xOffset 34, so the width fit is used, giving height 360 and yOffset −45, drawn at (0,
     * −45)–(270, 315). A 4000 × 3000 image keeps the height fit: width 360, xOffset −45.
     */
    public static Bitmap scaleCropToFit(Bitmap original, int targetWidthPixels, int targetHeightPixels) {
        // Original dimensions
        int originalWidth = original.getWidth();
        int originalHeight = original.getHeight();
        Log.i("canvas", originalWidth + "x" + originalHeight + " , " + targetWidthPixels + "x" + targetHeightPixels);

        // First fit the height and centre horizontally
        float canvasHeight = targetHeightPixels;
        float scalew = canvasHeight / originalHeight;
        float scaledWidth = (int) (originalWidth * scalew);
        float canvasWidth = targetWidthPixels;
        int xOffset = (int) (canvasWidth - scaledWidth) / 2;
        Log.i("canvas", xOffset + ", 0, " + scaledWidth + "x" + canvasHeight + ", scalew: " + scalew);

        float scaledHeight;
        int yOffset;
        if (xOffset > 0) {
            // Narrower than desired: fit the width instead and centre vertically
            float scaleh = canvasWidth / originalWidth;
            scaledHeight = (int) (originalHeight * scaleh);
            yOffset = (int) (canvasHeight - scaledHeight) / 2;
            Log.i("canvas", "0, " + yOffset + ", " + canvasWidth + "x" + scaledHeight + ", scaleh: " + scaleh);
            scaledWidth = canvasWidth;
            xOffset = 0;
        } else {
            scaledHeight = canvasHeight;
            yOffset = 0;
        }

        Bitmap output = Bitmap.createBitmap(targetWidthPixels, targetHeightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Rect dst = new Rect(xOffset, yOffset, xOffset + (int) scaledWidth, yOffset + (int) scaledHeight);
        canvas.drawBitmap(original, new Rect(0, 0, original.getWidth(), original.getHeight()), dst, null);
        return output;
    }

    /**
     * Stores the custom duration text exactly as given; saveCustomDuration calls it and then
     * persists the value.
     */
    private static void setmillis(String ms) {
        VideoActivity.frameDuration = ms;
    }

    private void shareVideo(View v) {
        String videoPath = Videopath;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("video/*");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));
        startActivity(Intent.createChooser(sharingIntent, "Share to"));
    }

    /**
     * Fills the audio list with "None" followed by each .aac file name without its extension, with
     * the first letter upper-cased and the rest lower-cased ("RAIN.aac" becomes "Rain"). Entries
     * and values are the same strings, so the picked value is this display name. When there is no
     * audio folder (a null list), the choice is reset to None, and errors while setting the
     * entries are ignored.
     */
    protected static void loadAudioEntries(CustomListPrefernece audioList) {
        List<String> list = new ArrayList<String>();

        list.add("None");
        File[] audioFiles = getaudiofiles();
        if (audioFiles != null) {
            for (File f : audioFiles) {
                String filename = f.getName();
                String extension = filename.substring(filename.lastIndexOf(".") + 1);
                filename = filename.replace("." + extension, "");
                String displayname = filename.substring(0, 1).toUpperCase() + filename.substring(1).toLowerCase();
                list.add(displayname);

            }
            try {
                CharSequence[] cs = list.toArray(new CharSequence[0]);
                audioList.setEntries(cs);
                audioList.setDefaultValue(cs[0]);
                audioList.setEntryValues(cs);
            } catch (Exception e) {
                //do nothing
            }
        } else {
            audioName = "None";
            audioList.setValue("None");
        }


    }

    /**
     * Multiplies every entry of the m × q matrix A by alpha into a new array, leaving A unchanged.
     */
    public float[][] matrixScale(float alpha, float A[][], int m, int q) {
        float[][] C = new float[m][q];
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < q; j++) {
                C[i][j] = C[i][j] + A[i][j] * alpha;
            }
        }
        return C;
    }

    /**
     * Sets the window flags and places the preference fragment, then sets up the ad views and all
     * the buttons. The activity itself is stored in appContext for the static code.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Keeps the display from sleeping while this activity is shown, which matters during a
        // long render.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
// finally change the color
        window.setStatusBarColor(Global.getInstance(appContext).theme_color);
        setContentView(R.layout.activity_video);
        // A fragment transaction commits asynchronously, so onCreatePreferences runs after
        // appContext is assigned below and can load the saved settings.
        getSupportFragmentManager().beginTransaction().replace(R.id.bottom_control_bar, new MyPreferenceFragment()).commit();
        appContext = this;

        icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

        AdView mAdView = findViewById(R.id.adView);
        // The banner ad loads only without a premium subscription; otherwise the banner is removed
        // from the layout.
        if (!Global.getInstance(appContext).premium_subscription) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {

                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    Log.i("AdSystem", "Ad Loaded");

                }

                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    Log.i("AdSystem", "Ad failed to Load: " + errorCode);
                }

                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }

                public void onAdClosed() {
                    // Code to be executed when when the user is about to return
                    // to the app after tapping on an ad.
                }
            });
        } else {
            mAdView.setVisibility(View.GONE);
        }
        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // This activity receives the rewarded-ad callbacks, and an ad is requested only without
        // premium.
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        if (!Global.getInstance(appContext).premium_subscription) {
            loadRewardedVideoAd();
        }

        showAd = findViewById(R.id.showAd);
        // The unlock button starts hidden in both cases. Without premium it is also disabled and
        // reads "Wait..." until onRewardedVideoAdLoaded enables it and changes its text.
        if (Global.getInstance(appContext).premium_subscription) {
            showAd.setVisibility(View.GONE);
        }
        if (!Global.getInstance(appContext).premium_subscription) {
            showAd.setVisibility(View.GONE);
        }
        if (!Global.getInstance(appContext).premium_subscription) {
            showAd.setEnabled(false);
        }
        showAd.setFabText("Wait...");
        // A click shows the ad only after one has finished loading.
        showAd.setOnClickListener(v -> {
            if (!Global.getInstance(appContext).premium_subscription) {
                if (mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();
                }
            }
        });
        progressText = findViewById(R.id.tvprogress);
        blockageText = findViewById(R.id.blockage);
        anim_photo = findViewById(R.id.anim_photo);
        img_preview = findViewById(R.id.img_preview);

        generateButton = findViewById(R.id.video_generate);
        generateButton.setOnClickListener(view -> startVideo(view));

        // Drop-out hides the blocking overlay, progress text and preview as soon as it starts.
        // Drop-in shows the overlay when it starts and the progress text and preview when it ends.
        // Both tasks start these animations from their main-thread callbacks.
        dropOutAnimation = AnimationUtils.loadAnimation(appContext, R.anim.drop_out);
        dropOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                blockageText.setVisibility(View.INVISIBLE);
                anim_photo.setVisibility(View.INVISIBLE);
                progressText.setVisibility(View.INVISIBLE);
                img_preview.setImageBitmap(null);
                img_preview.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

        });
        dropInAnimation = AnimationUtils.loadAnimation(appContext, R.anim.drop_in);
        dropInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                blockageText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progressText.setVisibility(View.VISIBLE);
                img_preview.setVisibility(View.VISIBLE);
            }

        });


        stopButton = findViewById(R.id.video_stop);
        // Stop acts only while the current task is pending or running: it cancels the task with
        // interruption, brings back the generate button and hides the overlay. The render loops
        // also stop at their next isCancelled check, and onCancelled deletes the partial file.
        stopButton.setOnClickListener(view -> {

            if (videoCreateTask.getStatus() == AsyncTask.Status.RUNNING | videoCreateTask.getStatus() == AsyncTask.Status.PENDING) {
                System.out.println("caneclling video");
                videoCreateTask.cancel(true);
                stopButton.hide();
                generateButton.show();
                blockageText.startAnimation(dropOutAnimation);
            }


        });
        shareButton = findViewById(R.id.video_share);
        // Share and play stay hidden until onPostExecute reports a finished render.
        shareButton.setEnabled(false);
        shareButton.hide();
        shareButton.setOnClickListener(view -> shareVideo(view));
        playButton = findViewById(R.id.video_play);
        playButton.hide();
    }

    /**
     * Records in Global that the activity has left the foreground; onResume sets the flag back.
     */
    @Override
    public void onPause() {
        super.onPause();

        Global.getInstance(appContext).isForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Tints the buttons with the current theme colour on every resume, so a theme change
            // made elsewhere appears here; any failure is ignored.
            int theme_color = Global.getInstance(appContext).theme_color;

            ((FloatingActionButton) findViewById(R.id.video_generate)).setBackgroundTintList(ColorStateList.valueOf(theme_color));
            ((FloatingActionButton) findViewById(R.id.video_share)).setBackgroundTintList(ColorStateList.valueOf(theme_color));
            ((FloatingActionButton) findViewById(R.id.video_play)).setBackgroundTintList(ColorStateList.valueOf(theme_color));
            ((FloatingActionButton) findViewById(R.id.video_stop)).setBackgroundTintList(ColorStateList.valueOf(theme_color));
            blockageText.setBackgroundColor(Color.WHITE);
            ((MutativeFab) findViewById(R.id.showAd)).setFabBackgroundColor(theme_color);
        } catch (Exception e) {
            //do nothing
        }

        Global.getInstance(appContext).isForeground = true;
    }

    /**
     * Starts a render in a fresh VideoCreate. The morph transition needs landmarks, so with face
     * mode off a dialog asks the user to turn it on instead of starting the render.
     */
    private void startVideo(View v) {
        if (Build.VERSION.SDK_INT >= 250) {
            Toast.makeText(appContext, "This feature is only available in Android OS lower than Marshmallow (6) for now. Support for higher versions coming soon.", Toast.LENGTH_LONG).show();
        } else {
            Global.getInstance(appContext).showAd();
            // Marks this as a full render, so doInBackground uses every image.
            thisispreview = false;
            if (transition.toLowerCase().equals("morph")) {
                if (!video_face_switch) {
                    new FancyGifDialog.Builder(this).setTitle("Face Morph").setMessage("Face Morphing relies on Smart Face\n\n Turn on Smart Face\n\nand try again...").setNegativeBtnText("Nope").setPositiveBtnBackground(Global.getInstance(appContext).hexColor(Global.getInstance(appContext).theme_color)).setPositiveBtnText("Alright!").setNegativeBtnBackground("#FFA9A7A8").setGifResource(R.drawable.boy)  //pass your gif, png or jpg
                            .isCancellable(true).OnPositiveClicked(() -> {
                                Global.getInstance(appContext).showAd();
                            }).OnNegativeClicked(() -> {

                            }).build();
                } else {
                    videoCreateTask = new VideoCreate();
                    videoCreateTask.execute();
                }
            } else {
                videoCreateTask = new VideoCreate();
                videoCreateTask.execute();
            }
        }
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
     * For a normal request the reward reveals the generate button and hides the unlock button; in
     * morph-permission mode it only resets the request code.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        if (ad_Request_Code == ad_Request_Code_MORPH_PERMISSION) {
            ad_Request_Code = 0;
        } else {
            generateButton.show();
            showAd.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
    }

    /**
     * In morph-permission mode a loaded ad plays at once; otherwise the unlock button is enabled
     * and labelled.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        if (ad_Request_Code == ad_Request_Code_MORPH_PERMISSION) {
            mRewardedVideoAd.show();
        } else {
            showAd.setEnabled(true);
            showAd.setFabText("Watch Ad to Unlock");
            showAd.setFabTextVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    /**
     * Pairs the landmark positions to keep with triangles given as 1-based indices into an
     * ImageFrame's point list.
     */
    private static class Mesh {
        ArrayList<Integer> nodeIndices;
        int[][] triangles;

        public Mesh(int[][] triangles, ArrayList<Integer> nodeIndices) {
            this.nodeIndices = nodeIndices;
            this.triangles = triangles;
        }
    }

    /**
     * Hosts the video settings. Each change copies the new value into VideoActivity's static
     * fields, and clicks open the preview and audio-download dialogs.
     */
    public static class MyPreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Returning true lets the preference store the new value. Values are copied as text or
         * parsed, with Integer.valueOf for the mesh settings and Boolean.valueOf for the switches.
         */
        private Preference.OnPreferenceChangeListener prefChange = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                switch (preference.getKey()) {
                    case "video_frame_duration":
                        // Choosing "custom" keeps the old frameDuration and opens a number dialog.
                        // Any other choice is taken as milliseconds and removes the bracketed
                        // custom value from the title.
                        if (!newValue.toString().toLowerCase().equals("custom")) {
                            frameDuration = newValue.toString();
                            MyPreferenceFragment.this.findPreference("video_frame_duration").setTitle("Frame Duration (ms)");

                        } else {
                            getmillis();
                        }
                        break;
                    case "video_quality":
                        quality = newValue.toString().toLowerCase();
                        break;
                    case "video_transition":
                        transition = newValue.toString();
                        break;
                    case "video_transition_frames":
                        transitionFrames = newValue.toString();
                        break;
                    case "video_face_highlights_switch":
                        video_face_features = Boolean.valueOf(newValue.toString());
                        break;
                    case "video_face_morph_highlights_switch":
                        video_face_morph_features = Boolean.valueOf(newValue.toString());
                        break;
                    case "video_face_switch":
                        video_face_switch = Boolean.valueOf(newValue.toString());
                        break;
                    case "face_width_portion":
                        faceWidthPortion = newValue.toString();
                        break;
                    case "face_height_portion":
                        faceHeightPortion = newValue.toString();
                        break;
                    case "video_crop_switch":
                        video_crop_switch = Boolean.valueOf(newValue.toString());
                        break;
                    case "video_format":
                        format = newValue.toString().toLowerCase();
                        break;
                    case "video_style":
                        style = newValue.toString().toLowerCase();
                        break;
                    case "face_mesh_nodes":
                        face_mesh_nodes = Integer.valueOf(newValue.toString());
                        break;
                    case "date_size":
                        date_size_text = newValue.toString().toLowerCase();
                        break;
                    case "face_mesh_size":
                        face_mesh_size = Integer.valueOf(newValue.toString());
                        break;
                    case "video_audio":
                        try {
                            // Audio preview: if more than one player is queued and the oldest is
                            // still playing, it is stopped and removed first. The new choice then
                            // plays from the start, and a handler removes the oldest player after
                            // 3 seconds; any error is printed and the preview is skipped.
                            if (mediaPlayers.size() > 1) {
                                if (mediaPlayers.get(0).isPlaying()) {
                                    mediaPlayers.get(0).stop();
                                    mediaPlayers.get(0).release();
                                    mediaPlayers.remove(0);
                                }
                            }
                            audioName = newValue.toString();

                            Global.getInstance(appContext);
                            Audiopath = Global.root_path.getAbsolutePath() + File.separator + audioName + ".aac";
                            MediaPlayer mp = new MediaPlayer();
                            mp.setDataSource(Audiopath);
                            mp.prepare();
                            mp.start();
                            mediaPlayers.add(mp);
                            new Handler().postDelayed(() -> {
                                if (mediaPlayers.size() > 0) {
                                    mediaPlayers.get(0).stop();
                                    mediaPlayers.get(0).release();
                                    mediaPlayers.remove(0);
                                }
                            }, 3000);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case "video_logo_switch":
                        video_logo_switch = Boolean.valueOf(newValue.toString());
                        break;
                    case "show_date_switch":
                        show_date_switch = Boolean.valueOf(newValue.toString());
                        break;
                    case "date_format":
                        dateFormat = newValue.toString();
                        break;
                }
                // A setting change makes the last output out of date, so share and play are
                // hidden. Generate is shown unless the stop button is visible, which marks a
                // render in progress.
                shareButton.hide();
                playButton.hide();
                if (stopButton.getVisibility() != View.VISIBLE) {
                    stopButton.hide();
                    generateButton.show();
                }
                return true;

            }
        };
        private Preference.OnPreferenceClickListener prefClick = new Preference.OnPreferenceClickListener() {
            // preview_btn asks for a frame count (5 by default) and starts a preview render of
            // that many images; an empty entry does nothing. video_audio, when the audio folder
            // exists but holds no .aac file, offers to download samples, which only premium users
            // can accept.
            public boolean onPreferenceClick(Preference preference) {
                switch (preference.getKey()) {
                    case "preview_btn":
                        AlertDialog.Builder alert = new AlertDialog.Builder(appContext);

                        alert.setTitle("Length");
                        alert.setMessage("How many frames to preview");

                        // Set an EditText view to get user input
                        final EditText input = new EditText(appContext);
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        input.setText("5");
                        alert.setView(input);

                        alert.setPositiveButton("OK", (dialog, whichButton) -> {
                            String value = input.getText().toString();
                            if (value.length() > 0) {
                                thisispreview = true;
                                max_frames = Integer.valueOf(value);
                                videoCreateTask = new VideoCreate();
                                videoCreateTask.execute();
                            }
                        });

                        alert.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.cancel());

                        alert.show();
                        break;
                    case "video_audio":
                        File[] audioFiles = getaudiofiles();
                        // A null list (no folder) skips the dialog; only an empty list opens it.
                        if (audioFiles != null && audioFiles.length == 0) {
                            audioName = "None";
                            System.out.println("No files found" + audioFiles.length);
                            new FancyGifDialog.Builder(getActivity()).setTitle("Audio Sync").setMessage("No audio files found. Would you like to download some?").setNegativeBtnText("No Thanks").setPositiveBtnBackground(Global.getInstance(appContext).hexColor(Global.getInstance(appContext).theme_color)).setPositiveBtnText("Of course").setNegativeBtnBackground("#FFA9A7A8").setGifResource(R.drawable.music_note)  //pass your gif, png or jpg
                                    .isCancellable(true)
                                    .OnPositiveClicked(() -> {
                                        if (Global.getInstance(appContext).premium_subscription) {
                                            ArrayList<String> dbPath = new ArrayList<>();
                                            dbPath.add("https://audio.example/s/buddy.aac?dl=1");
                                            dbPath.add("https://audio.example/s/energy.aac?dl=1");
                                            dbPath.add("https://audio.example/s/jazzyfrenchy.aac?dl=1");
                                            dbPath.add("https://audio.example/s/memories.aac?dl=1");
                                            dbPath.add("https://audio.example/s/scifi.aac?dl=1");
                                            dbPath.add("https://audio.example/s/ukulele.aac?dl=1");
                                            String[] downloadpath = dbPath.toArray(new String[dbPath.size()]);
                                            // DownloadFileFromURL fetches the files in order and
                                            // skips any name already present in the audio folder.
                                            new DownloadFileFromURL().execute(downloadpath);
                                        } else {
                                            Toast.makeText(appContext, "This is premium feature. Upgrade now!", Toast.LENGTH_LONG).show();
                                        }
                                    })
                                    .OnNegativeClicked(() -> {

                                    })
                                    .build();


                        }

                        break;
                }
                return true;
            }
        };

        /**
         * Applies a custom duration and saves it under custom_frame_duration, which
         * onCreatePreferences reads back when the saved choice is "custom". The value is also
         * shown in the title.
         */
        private void saveCustomDuration(EditText edit, DialogInterface dialog, int whichButton) {

            setmillis(edit.getText().toString());
            SharedPreferences.Editor editor = Global.getInstance(appContext).pref.edit();
            editor.putString("custom_frame_duration", frameDuration);
            editor.apply();
            findPreference("video_frame_duration").setTitle("Frame Duration (ms) [" + frameDuration + "]");
        }

        /**
         * Opens a number-only dialog for a custom frame duration.
         */
        private void getmillis() {
            AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
            alert.setTitle("Millis");
            alert.setMessage("Set the frame duration custom value");
            // Set an EditText view to get user input
            final EditText input = new EditText(appContext);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            alert.setView(input);

            // Empty input is ignored, so the frame duration keeps its last value.
            alert.setPositiveButton("OK", (dialog, whichButton) -> {
                if (input.getText().length() > 0) {
                    saveCustomDuration(input, dialog, whichButton);
                }
            });
            alert.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.cancel());
            alert.show();
        }

        /**
         * Each key listed below gets both listeners. The change listener ignores keys it does not
         * know, and the click listener acts only on preview_btn and video_audio.
         */
        private void setListeners(Preference preference) {
            preference.setOnPreferenceChangeListener(this.prefChange);
            preference.setOnPreferenceClickListener(this.prefClick);
        }

        /**
         * Inflates the settings, attaches the listeners and fills the audio list. It then copies
         * every saved value into the static fields, so a render started later uses the saved
         * choices rather than the field initialisers; this loading happens only once appContext is
         * set. Premium-only options are disabled without a subscription.
         */
        public void onCreatePreferences(Bundle save, String root) {
            setPreferencesFromResource(R.xml.pref_video, root);
            setListeners(findPreference("video_frame_duration"));
            setListeners(findPreference("video_quality"));
            setListeners(findPreference("video_face_highlights_switch"));
            setListeners(findPreference("video_face_morph_highlights_switch"));
            setListeners(findPreference("video_face_switch"));
            setListeners(findPreference("video_crop_switch"));
            setListeners(findPreference("video_logo_switch"));
            setListeners(findPreference("video_style"));
            setListeners(findPreference("video_transition"));
            setListeners(findPreference("video_transition_frames"));
            setListeners(findPreference("video_format"));
            setListeners(findPreference("video_audio"));
            setListeners(findPreference("show_date_switch"));
            setListeners(findPreference("date_format"));
            setListeners(findPreference("preview_btn"));
            setListeners(findPreference("date_size"));
            setListeners(findPreference("face_width_portion"));
            setListeners(findPreference("face_height_portion"));
            setListeners(findPreference("face_mesh_nodes"));
            setListeners(findPreference("face_mesh_size"));
            audioPreference = findPreference("video_audio");

            loadAudioEntries(audioPreference);
            if (appContext != null) {

                frameDuration = Global.getInstance(appContext).pref.getString("video_frame_duration", "300");
                findPreference("video_frame_duration").setTitle("Frame Duration (ms)");
                // When the saved choice is "custom", the actual duration comes from
                // custom_frame_duration, with a default of 300.
                if (frameDuration.toLowerCase().equals("custom")) {
                    frameDuration = Global.getInstance(appContext).pref.getString("custom_frame_duration", "300");
                    findPreference("video_frame_duration").setTitle("Frame Duration (ms) [" + frameDuration + "]");
                }
                findPreference("video_frame_duration").setSummary(frameDuration);
                quality = Global.getInstance(appContext).pref.getString("video_quality", "Medium");
                findPreference("video_quality").setSummary(quality);
                video_face_features = Global.getInstance(appContext).pref.getBoolean("video_face_highlights_switch", false);
                video_face_switch = Global.getInstance(appContext).pref.getBoolean("video_face_switch", true);
                video_crop_switch = Global.getInstance(appContext).pref.getBoolean("video_crop_switch", true);
                video_face_morph_features = Global.getInstance(appContext).pref.getBoolean("video_face_morph_highlights_switch", false);
                video_logo_switch = Global.getInstance(appContext).pref.getBoolean("video_logo_switch", true);
                style = Global.getInstance(appContext).pref.getString("video_style", "Square");
                findPreference("video_style").setSummary(style);
                format = Global.getInstance(appContext).pref.getString("video_format", "MP4");
                findPreference("video_format").setSummary(format);
                transition = Global.getInstance(appContext).pref.getString("video_transition", "None");
                findPreference("video_transition").setSummary(transition);
                transitionFrames = Global.getInstance(appContext).pref.getString("video_transition_frames", "5");
                findPreference("video_transition_frames").setSummary(transitionFrames);
                audioName = Global.getInstance(appContext).pref.getString("video_audio", "None");
                show_date_switch = Global.getInstance(appContext).pref.getBoolean("show_date_switch", false);
                dateFormat = Global.getInstance(appContext).pref.getString("date_format", "Jan 1");
                date_size_text = Global.getInstance(appContext).pref.getString("date_size", "Medium");
                faceWidthPortion = Global.getInstance(appContext).pref.getString("face_width_portion", "40");
                // The defaults read here replace the field initialisers; for example, the face
                // height portion defaults to 50 and the date to off.
                faceHeightPortion = Global.getInstance(appContext).pref.getString("face_height_portion", "50");
                face_mesh_nodes = Integer.valueOf(Global.getInstance(appContext).pref.getString("face_mesh_nodes", "13"));
                face_mesh_size = Integer.valueOf(Global.getInstance(appContext).pref.getString("face_mesh_size", "4"));

                findPreference("video_audio").setEnabled(Global.getInstance(appContext).premium_subscription);
                findPreference("video_logo_switch").setEnabled(Global.getInstance(appContext).premium_subscription);
                findPreference("preview_btn").setEnabled(Global.getInstance(appContext).premium_subscription);
                findPreference("date_size").setEnabled(Global.getInstance(appContext).premium_subscription);
            }
        }
    }

    /**
     * Holds one entry per triangle, in mesh order, for a single in-between frame: the offsets of
     * its corners from the source triangle and the affine matrix that maps source points into that
     * frame.
     */
    private static class Transformation {
        ArrayList<float[][]> offsets;
        ArrayList<float[][]> matrices;

        public Transformation() {
            offsets = new ArrayList<>();
            matrices = new ArrayList<>();
        }

        public Transformation(ArrayList<float[][]> offsets, ArrayList<float[][]> matrices) {
            this.offsets = offsets;
            this.matrices = matrices;
        }
    }

    /**
     * Renders the output on a worker thread. doInBackground builds the file list, opens the
     * encoder for the chosen format and writes frames for the chosen transition while publishing
     * progress from 0 to 100. onPreExecute, onProgressUpdate, onPostExecute and onCancelled update
     * the UI on the main thread.
     */
    public static class VideoCreate extends AsyncTask<Void, Integer, Void> {
        /**
         * Set in onPreExecute; onProgressUpdate measures the elapsed time from it to estimate how
         * long is left.
         */
        long startTime;
        long endTime;

        protected Void doInBackground(Void... voids) {
            String profilepath = Global.getInstance(appContext).getcurrentprofilepath().getAbsolutePath();
            // Both names use the current millisecond and the chosen format as extension, so each
            // run writes new files instead of overwriting earlier ones.
            String vidname = "Vid_" + System.currentTimeMillis() + "." + format.toLowerCase();
            String vidname_aac = "Vid_aac_" + System.currentTimeMillis() + "." + format.toLowerCase();
            Videopath = profilepath + File.separator + vidname;
            Videopath_aac = profilepath + File.separator + vidname_aac;
            Global.getInstance(appContext);
            Audiopath = Global.root_path.getAbsolutePath() + File.separator + audioName + ".aac";

            System.out.println("Videopath = " + Videopath);
            System.out.println("Videopath_aac = " + Videopath_aac);
            System.out.println("Audiopath = " + Audiopath);
            // Sorting by path fixes the frame order from the file names.
            File[] imageFiles = Global.getInstance(appContext).getimagefiles();
            Arrays.sort(imageFiles);
            List<File> fileList = new ArrayList<File>(Arrays.asList(imageFiles));
            fileList.add(imageFiles[0]); //to make a come back loop, first to last
            // toArray returns a new array here, because the list is one element longer than
            // imageFiles.
            imageFiles = fileList.toArray(imageFiles);
            int quality = 4;

            // The same divisor goes to inSampleSize, where the decoder rounds it down to a power
            // of two (6 acts as 4), and to imgPrep, which divides the screen size by it exactly.
            switch (VideoActivity.quality.toLowerCase()) {
                case "low":
                    quality = 6;
                    break;
                case "medium":
                    quality = 4;
                    break;
                case "high":
                    quality = 2;
                    break;
                case "ultra":
                    quality = 1;
                    break;
                case "trash":
                    quality = 8;
                    break;
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = quality;
            options.inMutable = true;

            if (format.toLowerCase().equals("mp4")) {
                //create mp4 animation
                mp4Encoder = null;
                try {
                    // Frame rate as the fraction 1000/frameDuration frames per second, so 300 ms
                    // gives 1000/300.
                    mp4Encoder = new AndroidSequenceEncoder(NIOUtils.writableFileChannel(Videopath), Rational.R(1000, Integer.parseInt(frameDuration)));
                } catch (Exception e) {
                    // Without an encoder nothing can be written: the render is stopped as by the
                    // stop button, whose click runs before this task reports.
                    e.printStackTrace();
                    stopButton.post(stopButton::performClick);
                    return null;
                }
                // A preview is capped at the file count, which includes the repeated first image;
                // a full render uses every file.
                if (thisispreview) {
                    if (imageFiles.length < max_frames) {
                        max_frames = imageFiles.length;
                    }
                } else {
                    max_frames = imageFiles.length;
                }

                // Transition names are compared case-insensitively. A name matching none of the
                // three blocks writes no frames, and the encoder is still finished below.
                if (transition.toLowerCase().equals("none")) {
                    for (int i = 0; i < max_frames; i++) {
                        Bitmap temp_img = BitmapFactory.decodeFile(imageFiles[i].getAbsolutePath(), options);

                        //preprocess input image
                        Bitmap ret_img = null;

                        // A null ImageFrame (no face found) throws at getImage, and the catch then
                        // skips that image.
                        try {
                            ImageFrame imageFrame = imgPrep(quality, temp_img, appContext);
                            ret_img = imgOverlay(quality, imageFrame.getImage(), icon, getDate(imageFiles[i].getAbsolutePath()), imageFrame.getVerts());
                        } catch (Exception e) {
                            //maybe face not detected
                            continue;
                        }
                        if (ret_img != null) {
                            try {
                                mp4Encoder.encodeImage(ret_img);
                                temp_mid_img = ret_img;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Progress is reported per image; for example, image 3 of 10 reports 30.
                        // Skipped images report nothing.
                        publishProgress(i * 100 / max_frames);

                        if (isCancelled()) {
                            break;
                        }
                    }

                }

                if (transition.toLowerCase().equals("fade")) {
                    // Each pair i, i+1 contributes transitionFrames blended frames and no separate
                    // still; step j = 0 is the still of image i. Because the first image is
                    // repeated at the end, the last pair fades back to the start.
                    for (int i = 0; i < max_frames - 1; i++) {
                        Bitmap b1 = BitmapFactory.decodeFile(imageFiles[i].getAbsolutePath(), options);
                        Bitmap b2 = BitmapFactory.decodeFile(imageFiles[i + 1].getAbsolutePath(), options);
                        ImageFrame imageFrame;
                        Bitmap b1_crop;
                        Bitmap b2_crop;
                        try {
                            imageFrame = imgPrep(quality, b1, appContext);
                            b1_crop = imageFrame.getImage();
                            b2_crop = imgPrep(quality, b2, appContext).getImage();
                        } catch (Exception e) {
                            continue;
                        }
                        for (int j = 0; j < Integer.valueOf(transitionFrames); j++) {
                            Bitmap mid_img = getmidimage(b1_crop, b2_crop, Integer.valueOf(transitionFrames), j);
                            Bitmap ret_img = imgOverlay(quality, mid_img, icon, getDate(imageFiles[i].getAbsolutePath()), imageFrame.getVerts());
                            if (ret_img != null) {
                                try {
                                    mp4Encoder.encodeImage(ret_img);
                                    temp_mid_img = ret_img;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Progress across pairs: with 10 frames and 5 steps, pair 2 at step 3
                            // gives (10 + 3)·100/50 = 26.
                            publishProgress(Math.round(((i * Integer.valueOf(transitionFrames)) + j) * 100 / ((float) max_frames * Integer.valueOf(transitionFrames))));
                        }
                        if (isCancelled()) {
                            break;
                        }
                    }
                }
                if (transition.toLowerCase().equals("morph")) {
                    // startVideo does not start a morph while face mode is off; if face mode was
                    // switched off since then, the task returns here.
                    if (!video_face_switch) {
                        return null;
                    }
                    for (int i = 0; i < max_frames - 1; i++) {
                        Bitmap b1 = BitmapFactory.decodeFile(imageFiles[i].getAbsolutePath(), options);
                        Bitmap b2 = BitmapFactory.decodeFile(imageFiles[i + 1].getAbsolutePath(), options);
                        ImageFrame temp_img = imgPrep(quality, b1, appContext);
                        ImageFrame bcopy = imgPrep(quality, b2, appContext);
                        // Each pair writes transitionFrames morphed frames from image i toward
                        // image i+1; getmidmorphimage writes nothing for a pair in which either
                        // image has no face.
                        getmidmorphimage(temp_img, bcopy, Integer.valueOf(transitionFrames), i, quality, icon, getDate(imageFiles[i].getAbsolutePath()), mp4Encoder);

                        // Progress per pair: with max_frames 11, the first pair reports 1·100/10 =
                        // 10.
                        publishProgress(Math.round((float) ((i + 1) * 100) / (max_frames - 1)));
                        if (isCancelled()) {
                            break;
                        }
                    }
                }
                try {
                    // The encoder must be finished before muxing, because MuxAudio reads the
                    // completed file at Videopath. Audio is added only for MP4, and only when the
                    // chosen file exists.
                    mp4Encoder.finish();
                    if (!audioName.equals("None")) {
                        if (new File(Audiopath).exists()) {
                            MuxAudio(Videopath, Audiopath, Videopath_aac);
                        } else {
                            progressText.post(() -> Toast.makeText(appContext, "Audio file missing!", Toast.LENGTH_SHORT).show());
                        }

                    }
                } catch (Exception e2) {
                    System.out.println("Mux error" + e2.getMessage());
                }
            }
            // The GIF path mirrors the MP4 one using AnimatedGifEncoder. setRepeat(0) makes the
            // animation loop, and the delay is frameDuration in milliseconds.
            if (format.toLowerCase().equals("gif")) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(Videopath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                gifEncoder = new AnimatedGifEncoder();
                gifEncoder.start(fos);
                gifEncoder.setRepeat(0);
                gifEncoder.setDelay(Integer.parseInt(frameDuration)); //ms
                if (thisispreview) {
                    if (imageFiles.length < max_frames) {
                        max_frames = imageFiles.length;
                    }
                } else {
                    max_frames = imageFiles.length;
                }

                if (transition.toLowerCase().equals("none")) {
                    for (int i = 0; i < max_frames; i++) {
                        Bitmap temp_img = BitmapFactory.decodeFile(imageFiles[i].getAbsolutePath(), options);

                        //preprocess input image
                        Bitmap ret_img = null;
                        try {
                            ImageFrame imageFrame = imgPrep(quality, temp_img, appContext);
                            ret_img = imgOverlay(quality, imageFrame.getImage(), icon, getDate(imageFiles[i].getAbsolutePath()), imageFrame.getVerts());
                        } catch (Exception e) {
                            //maybe face not detected
                            continue;
                        }
                        if (ret_img != null) {
                            gifEncoder.addFrame(ret_img);
                            temp_mid_img = ret_img;

                        }
                        // send progress to main thread
                        publishProgress(i * 100 / max_frames);

                        if (isCancelled()) {
                            break;
                        }
                    }
                    // Each transition block finishes the GIF itself after its loop.
                    gifEncoder.finish();
                }
                if (transition.toLowerCase().equals("fade")) {
                    for (int i = 0; i < max_frames - 1; i++) {
                        Bitmap b1 = BitmapFactory.decodeFile(imageFiles[i].getAbsolutePath(), options);
                        Bitmap b2 = BitmapFactory.decodeFile(imageFiles[i + 1].getAbsolutePath(), options);
                        ImageFrame imageFrame;
                        Bitmap b1_crop;
                        Bitmap b2_crop;
                        try {
                            imageFrame = imgPrep(quality, b1, appContext);
                            b1_crop = imageFrame.getImage();
                            b2_crop = imgPrep(quality, b2, appContext).getImage();
                        } catch (Exception e) {
                            continue;
                        }
                        for (int j = 0; j < Integer.valueOf(transitionFrames); j++) {
                            Bitmap mid_img = getmidimage(b1_crop, b2_crop, Integer.valueOf(transitionFrames), j);
                            Bitmap ret_img = imgOverlay(quality, mid_img, icon, getDate(imageFiles[i].getAbsolutePath()), imageFrame.getVerts());
                            if (ret_img != null) {
                                gifEncoder.addFrame(ret_img);
                                temp_mid_img = ret_img;
                            }
                            publishProgress(Math.round(((i * Integer.valueOf(transitionFrames)) + j) * 100 / ((float) max_frames * Integer.valueOf(transitionFrames))));
                        }
                        if (isCancelled()) {
                            break;
                        }
                    }
                    gifEncoder.finish();
                }
                if (transition.toLowerCase().equals("morph")) {
                    if (!video_face_switch) {
                        return null;
                    }
                    for (int i = 0; i < max_frames - 1; i++) {
                        Bitmap b1 = BitmapFactory.decodeFile(imageFiles[i].getAbsolutePath(), options);
                        Bitmap b2 = BitmapFactory.decodeFile(imageFiles[i + 1].getAbsolutePath(), options);
                        ImageFrame temp_img = imgPrep(quality, b1, appContext);
                        ImageFrame bcopy = imgPrep(quality, b2, appContext);
                        getmidmorphimage(temp_img, bcopy, Integer.valueOf(transitionFrames), 0, quality, icon, getDate(imageFiles[i].getAbsolutePath()), gifEncoder);
                        publishProgress(Math.round((float) ((i + 1) * 100) / (max_frames - 1)));
                        if (isCancelled()) {
                            break;
                        }
                    }
                    gifEncoder.finish();
                }
            }
            // The media-scanner request goes out for both formats.
            galleryAddPic(new File(Videopath));
            // With music on an MP4, the muxed file, if one was written, replaces the silent one
            // under Videopath. Gallery scans are sent for both paths before the rename.
            if (!audioName.equals("None") && !format.toLowerCase().equals("gif") && new File(Videopath_aac).exists()) {
                galleryAddPic(new File(Videopath_aac));
                new File(Videopath).delete();
                new File(Videopath_aac).renameTo(new File(Videopath));
            }
            return null;
        }

        /**
         * Runs on the main thread after a cancel, in place of onPostExecute, and deletes the
         * partial output at Videopath.
         */
        protected void onCancelled() {
            progressText.setText(R.string.video_activity_ready);
            new File(Videopath).delete();
        }

        /**
         * Records the start time for the estimate, swaps generate and play for the stop button,
         * and brings in the blocking overlay.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = System.currentTimeMillis();
            System.out.println("VideoCreate onPreExecute call ");
            progressText.setText(R.string.video_activity_process_started);
            generateButton.hide();
            playButton.hide();
            stopButton.show();
            blockageText.startAnimation(dropInAnimation);
        }

        /**
         * Reports success, refreshes the videos tab from Global's video files, and wires play to
         * open Videopath with the MIME type of the chosen format. A notification is shown only
         * when isMainActivityRunning returns false.
         */
        protected void onPostExecute(Void result) {
            Log.d("video", "Video is Generated");
            super.onPostExecute(result);
            Toast.makeText(appContext, "Video was successfully generated", Toast.LENGTH_SHORT).show();
            progressText.setText(R.string.video_activity_ready);
            if (Global.getInstance(appContext).premium_subscription) {
                generateButton.setEnabled(true);
            }
            shareButton.setEnabled(true);
            shareButton.show();
            TabVideos.getInstance().update_tab_header_videos(Global.getInstance(appContext).getvideofiles());
            TabVideos.getInstance().freshenup();
            new Handler().postDelayed(() -> {
            }, 2000);

            stopButton.hide();
            playButton.setOnClickListener(view -> {
                File videoFile = new File(Videopath);
                Intent target = new Intent();
                target.setAction(Intent.ACTION_VIEW);
                if (format.toLowerCase().equals("mp4")) {
                    target.setDataAndType(Uri.fromFile(videoFile), "video/mp4");
                } else if (format.toLowerCase().equals("gif")) {
                    target.setDataAndType(Uri.fromFile(videoFile), "image/gif");
                }
                appContext.startActivity(target);

            });
            playButton.show();
            blockageText.startAnimation(dropOutAnimation);
            NotificationHelper helper = new NotificationHelper(appContext);
            Intent intent = new Intent(appContext, MainActivity.class);
            if (!isMainActivityRunning(appContext, BuildConfig.APPLICATION_ID)) {
                helper.showNotification("Video is ready!", "Do you want to take a look?", intent);
            }
        }

        /**
         * Estimates the remaining time: if progress p took the elapsed time, the whole run is
         * estimated at elapsed·100/p. At 20 s and 25% that is 80 s, which leaves 60 s, shown as
         * "01:00". Progress 0 is skipped, which avoids dividing by zero, and an estimate smaller
         * than the elapsed time shows "almost done...". The preview displays temp_mid_img.
         */
        protected void onProgressUpdate(Integer... progress) {
            endTime = System.currentTimeMillis();
            long elapsedTime = endTime - startTime;
            if (progress[0] > 0) {
                long fullTime = (100 * elapsedTime) / progress[0];
                progressText.setText(appContext.getResources().getString(R.string.video_activity_processing_message, progress[0], getDurationBreakdown(fullTime - elapsedTime)));
                img_preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img_preview.setImageBitmap(temp_mid_img);
            }
        }

    }

    /**
     * Downloads each URL into Global.root_path under the last segment of its path, skips files
     * already there, and reloads the audio list when done. All files share one try block, so the
     * first failure ends the remaining downloads.
     */
    static class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread
         * Show the download progress text
         */
        @Override
        protected void onPreExecute() {
            // Shows the downloading text and brings in the overlay before the worker thread
            // starts.
            super.onPreExecute();
            progressText.setText(R.string.video_activity_downloading);
            blockageText.startAnimation(dropInAnimation);

        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... files) {
            // Each file is copied in 1 KB reads, and a progress line is published after every
            // read.
            int count;
            try {
                for (int i = 0; i < files.length; i++) {


                    URL url = new URL(files[i]);
                    System.out.println("now working on " + files[i]);
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    // this will be useful so that you can show a tipical 0-100%
                    // progress bar
                    int lenghtOfFile = conection.getContentLength();

                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream());
                    // getPath excludes the query string, so the saved name is just the last path
                    // segment.
                    System.out.println("url path is = " + url.getPath());
                    Global.getInstance(appContext);
                    File path = Global.root_path;
                    String saveToPath = "";
                    if (path.isDirectory()) {
                        String filename = url.getPath().split("/")[url.getPath().split("/").length - 1];
                        saveToPath = path.getAbsolutePath() + File.separator + filename;
                        System.out.println("saving file to = " + saveToPath);
                        if ((new File(saveToPath).exists())) {
                            System.out.println("File exists " + saveToPath);
                            input.close();
                            continue;
                        }
                    }

                    // Output stream
                    OutputStream output = new FileOutputStream(saveToPath);

                    // The percentage shown uses the server's content length: for a 200 000-byte
                    // file, 50 000 bytes read show 25%.
                    byte data[] = new byte[1024];

                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        String progress_m = "Downloading " + (i + 1) + "/" + files.length + ": " + (int) ((total * 100) / lenghtOfFile) + "%";
                        publishProgress(progress_m);

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();

                    // closing streams
                    output.close();
                    // Both streams are closed after the copy completes, and the input stream is
                    // also closed when a file is skipped.
                    input.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Updating progress text
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            progressText.setText(progress[0]);
        }

        /**
         * After completing background task
         * reload the audio entries and hide the progress
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // Reloading the entries makes newly downloaded files selectable, and the overlay is
            // then removed.
            progressText.setText(R.string.video_activity_ready);
            loadAudioEntries(audioPreference);
            blockageText.startAnimation(dropOutAnimation);

        }
    }
}
