/*
 * Exercises video making from end to end under Robolectric. Each rendering test writes three dated
 * photos into a profile folder, stores settings, walks from the camera screen through the gallery
 * to the video screen, clicks a button and waits for the static render task. It then decodes the
 * written MP4 with jcodec, or the GIF with the JDK's image reader, and checks frame count, size,
 * timing and pixel colours. Background work is driven by stepping the main looper in small
 * fake-time slices while real threads run. The last group calls VideoActivity's static helpers and
 * the app's GIF encoder directly.
 */
package com.galrofen.selfie;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.*;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.BillingClient;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.sun.net.httpserver.HttpServer;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.scale.ColorUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
    /**
     * Photo colours in name order; frame i of a render is expected to show COLORS[i % 3], so a
     * fourth frame wraps back to red.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Profile folder set by gallery() and read by videos().
     */
    private File prof;
    private SelfiesActivity selfies;

    @After
    public void tearDown() {
        // Purchases added through BillingClient's static test hook are cleared after each test, so
        // the next test starts without them.
        BillingClient.clearPurchasesForTest();
    }

    /** Profile Alice, stored settings, then camera screen → gallery and its Videos tab. */
    private void gallery(boolean premium, Object... settings) {
        prof = TestSupport.profile("Alice");
        // The selfies tour flag goes into the same editor as the test settings, so all of them
        // land in one commit before any screen reads them.
        SharedPreferences.Editor e = Global.getInstance(app).pref.edit().putBoolean("first_run_selfies", false);
        // Settings arrive as key, value pairs: a Boolean value is stored with putBoolean and any
        // other value is cast to String, so an odd count or a value of another type throws.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) e.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            else e.putString((String) settings[i], (String) settings[i + 1]);
        }
        e.commit();
        // The purchase is added before the camera screen starts, so it is present from launch.
        if (premium) BillingClient.addPurchaseForTest("premium_subscription");
        MainActivity main = TestSupport.startMain();
        main.gallery.performClick();
        // Robolectric records the gallery intent instead of starting it, so SelfiesActivity is
        // built from the recorded intent and then idled.
        selfies = Robolectric.buildActivity(SelfiesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
    }

    /** Three 64x48 photos (black strip at the left, then red, green, blue), gallery, video button. */
    private VideoActivity open(boolean premium, Object... settings) throws Exception {
        File dir = TestSupport.profile("Alice");
        for (int i = 0; i < 3; i++) {
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(COLORS[i]);
            // A default Paint draws in black, covering x 0 to 8 over the full height.
            new Canvas(photo).drawRect(0, 0, 8, 48, new Paint());
            // Names IMG_20200311 to IMG_20200313 make name order match COLORS.
            try (OutputStream out = new FileOutputStream(new File(dir, "IMG_2020031" + (i + 1) + "_120000.jpg"))) {
                photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        // The photos are written first, so the gallery finds them when it starts.
        gallery(premium, settings);
        selfies.findViewById(R.id.video_preview).performClick();
        // The video screen is built from the intent the gallery recorded, in the same way as the
        // gallery itself.
        return Robolectric.buildActivity(VideoActivity.class, shadowOf(selfies).getNextStartedActivity()).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 60 s of wall time; each pass advances the paused main looper by 10 ms of
        // fake time, so posted callbacks and task results run, then sleeps 5 ms of real time for
        // the background threads.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Turns a timeout into a failure instead of a silent pass.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void awaitTask(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // The status becomes FINISHED only after onPostExecute or onCancelled has run on the main
        // thread, so the task's results are already applied when this returns.
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private File[] videos() {
        // Only names starting with Vid_ count, so photos and audio files in the same folder are
        // ignored.
        return prof.listFiles((d, n) -> n.startsWith("Vid_"));
    }

    /** Clicks generate, waits for the render, returns the one video written. */
    private File render(VideoActivity video) throws InterruptedException {
        video.findViewById(R.id.video_generate).performClick();
        // The click stores its render task in the static videoCreateTask, which is what this waits
        // on.
        awaitTask(VideoActivity.videoCreateTask);
        // Exactly one video must exist, so a test that rendered before has to delete that output
        // first, as the preview test does.
        assertEquals(1, videos().length);
        // The extension is the lower-cased static format, e.g. Vid_123.mp4 when the format is MP4.
        assertTrue(videos()[0].getName().matches("Vid_\\d+\\." + VideoActivity.format.toLowerCase()));
        return videos()[0];
    }

    /** An MP4's frames decoded by jcodec, as RGB pictures. */
    private static List<Picture> mp4Frames(File file) throws Exception {
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file));
        List<Picture> frames = new ArrayList<>();
        // getNativeFrame returns null after the last frame; each picture comes in the decoder's
        // colour space and is converted to packed RGB.
        for (Picture yuv; (yuv = grab.getNativeFrame()) != null; ) {
            Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
            frames.add(rgb);
        }
        return frames;
    }

    private static int pixel(Picture rgb, int x, int y) {
        byte[] d = rgb.getPlaneData(0);
        // Plane 0 holds three bytes a pixel, row by row; e.g. x 2, y 1 in an 80-wide picture
        // starts at (80 + 2) * 3 = 246.
        int o = (y * rgb.getWidth() + x) * 3;
        // Each stored byte is the channel value minus 128, so adding 128 brings a stored -128 back
        // to 0 and 127 to 255.
        return Color.rgb(d[o] + 128, d[o + 1] + 128, d[o + 2] + 128);
    }

    /** A GIF decoded by the JDK's reader: frames, delays (1/100 s), NETSCAPE loop count. */
    private static final class Gif {
        final List<BufferedImage> frames = new ArrayList<>();
        final List<Integer> delays = new ArrayList<>();
        /**
         * Stays -1 when no frame carries a NETSCAPE block.
         */
        int loops = -1;

        Gif(File file) throws Exception {
            try (javax.imageio.stream.ImageInputStream in = ImageIO.createImageInputStream(file)) {
                ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
                reader.setInput(in);
                // getNumImages(true) reads through the whole stream to count the frames; each
                // frame and its metadata are then read in order.
                for (int i = 0; i < reader.getNumImages(true); i++) {
                    frames.add(reader.read(i));
                    IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                    // Every frame must carry a graphic control extension; delayTime is in
                    // hundredths of a second, so 500 ms reads as 50.
                    delays.add(Integer.parseInt(((IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime")));
                    IIOMetadataNode ext = (IIOMetadataNode) tree.getElementsByTagName("ApplicationExtension").item(0);
                    if (ext != null && ext.getAttribute("applicationID").equals("NETSCAPE")) {
                        byte[] data = (byte[]) ext.getUserObject();
                        // The loop count is a little-endian 16-bit value in bytes 1 and 2, with 0
                        // meaning repeat without end; a later frame's block overwrites an earlier
                        // one.
                        loops = (data[1] & 0xff) | (data[2] & 0xff) << 8;
                    }
                }
            }
        }

        int pixel(int frame, int x, int y) {
            // getRGB returns ARGB; near() looks only at the low 24 bits, while exact asserts
            // compare alpha too.
            return frames.get(frame).getRGB(x, y);
        }
    }

    private static boolean near(int color, int expected, int tolerance) {
        // Compares blue, green and red, lowest byte first, and ignores alpha; every channel must
        // be within tolerance. Example: 0xE81010 against red 0xFF0000 with tolerance 40 differs by
        // 23, 16 and 16, so it passes.
        for (int shift = 0; shift < 24; shift += 8) if (Math.abs((color >> shift & 255) - (expected >> shift & 255)) > tolerance) return false;
        return true;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        // Depth-first, a view's own text before its children's; buttons count too, being
        // TextViews.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static List<String> dialogTexts() {
        // Reads only the most recent dialog, so it has to be called right after the action that
        // opens the dialog.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static <T extends Preference> T setting(VideoActivity video, String key) {
        // The settings live in a PreferenceFragmentCompat hosted in the bottom_control_bar
        // container; the result is cast to the caller's type, which fails there if the preference
        // is of another type.
        return ((PreferenceFragmentCompat) video.getSupportFragmentManager().findFragmentById(R.id.bottom_control_bar)).findPreference(key);
    }

    /** Silence as AAC-LC ADTS frames (mono, 44.1 kHz, 1024 samples): header, empty channel element. */
    private static byte[] silentAac(int frames) {
        byte[] frame = {-1, -15, 0x50, 0x40, 0x01, 0x7F, -4, 0x01, 0x40, 0x20, 0x07}, out = new byte[11 * frames];
        // Frames are copied back to back into 11 * frames bytes, and zero frames give an empty
        // array. At 1024 samples and 44.1 kHz a frame lasts about 23.2 ms, so 130 frames run just
        // over 3 s.
        for (int i = 0; i < frames; i++) System.arraycopy(frame, 0, out, 11 * i, 11);
        return out;
    }

    @Test
    public void generateWritesMp4AtTheFrameDurationAndAnnouncesIt() throws Exception {
        // A free user at 200 ms a frame with the logo off, so only the photos show.
        VideoActivity video = open(false, "video_frame_duration", "200", "video_logo_switch", false);
        File mp4 = render(video);
        // Three photos plus the repeated first make four frames of 200 ms, 0.8 s in all.
        assertEquals(0.8, FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4)).getVideoTrack().getMeta().getTotalDuration(), 0.001);
        List<Picture> frames = mp4Frames(mp4);
        assertEquals(4, frames.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(80, frames.get(i).getWidth());
            assertEquals(80, frames.get(i).getHeight());
            // the photos in name order, then the first again; no logo, no date
            for (Point p : new Point[]{new Point(40, 40), new Point(8, 8), new Point(72, 75)}) {
                assertTrue(i + " " + p, near(pixel(frames.get(i), p.x, p.y), COLORS[i % 3], 40));
            }
        }
        // After a finished render the progress line reads Ready and the play and share buttons are
        // shown.
        assertEquals("Ready", VideoActivity.progressText.getText().toString());
        for (int id : new int[]{R.id.video_play, R.id.video_share}) assertEquals(View.VISIBLE, video.findViewById(id).getVisibility());
        video.findViewById(R.id.video_play).performClick();
        Intent play = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(mp4.getPath(), play.getData().getPath());
        video.findViewById(R.id.video_share).performClick();
        // Share goes through a chooser, so the send intent is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mp4.getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        GridView grid = TabVideos.getInstance().getView().findViewById(R.id.gridView);
        // The Videos tab reloads in the background, so the test waits for its adapter to list the
        // new file before it checks the tab title.
        await(() -> grid.getAdapter().getCount() == 1);
        assertEquals("Videos (1)", SelfiesActivity.Videos.getText().toString());
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The finished render also posts a notification with this title.
        assertTrue(posted.stream().anyMatch(n -> "Video is ready!".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void gifFollowsFormatStyleQualityDurationAndOverlays() throws Exception {
        // GIF in the rectangle style at low quality, 500 ms a frame, with the date on and the logo
        // left at its stored default.
        VideoActivity video = open(false, "video_format", "GIF", "video_style", "Rectangle", "video_quality", "Low",
                "video_frame_duration", "500", "show_date_switch", true);
        Gif gif = new Gif(render(video));
        // 500 ms reads as 50 hundredths for each of the four frames.
        assertEquals(Arrays.asList(50, 50, 50, 50), gif.delays);
        // A loop count of 0 makes the GIF repeat without end.
        assertEquals(0, gif.loops);
        for (int i = 0; i < 4; i++) {
            // The rectangle style at low quality gives a 53 by 78 frame, with (26, 39) at its
            // centre.
            assertEquals(53, gif.frames.get(i).getWidth());
            assertEquals(78, gif.frames.get(i).getHeight());
            assertTrue(near(gif.pixel(i, 26, 39), COLORS[i % 3], 16));
            // the logo (top left) and the date (bottom right) drawn over the photo
            assertFalse(near(gif.pixel(i, 6, 6), COLORS[i % 3], 40));
            boolean dark = false;
            // Any pixel within 60 of black in the lower right, x 26 to 52 and y 60 to 77, counts
            // as the date's text.
            for (int x = 26; x < 53; x++) for (int y = 60; y < 78; y++) dark |= near(gif.pixel(i, x, y), Color.BLACK, 60);
            assertTrue(dark);
        }
    }

    /** Three frames per pair of photos: the first photo, then more and more of the next one. */
    private static void assertPairsOfThree(Gif gif, int x, int y) {
        assertEquals(9, gif.frames.size());
        for (int i = 0; i < 9; i++) {
            // i / 3 picks the pair: frames 0 to 2 go from red to green, 3 to 5 from green to blue,
            // and 6 to 8 from blue back to red; level() measures how much of each pair colour the
            // pixel holds.
            int c = gif.pixel(i, x, y), from = level(c, COLORS[i / 3]), to = level(c, COLORS[(i / 3 + 1) % 3]);
            // The first frame of a pair must match its photo; the second must hold both colours
            // with more of the first, and the third at least as much of the next. E.g. frame 4
            // needs green and blue both above 20 and green above blue.
            assertTrue(i + ": " + Integer.toHexString(c), i % 3 == 0 ? near(c, COLORS[i / 3], 16) : to > 20 && from > 20 && (i % 3 == 1) == from > to);
        }
    }

    private static int level(int color, int channel) {
        // Dot product with the channel colour, over 255; for a pure primary this is that one
        // component, e.g. level(c, Color.BLUE) is blue(c).
        return (Color.red(color) * Color.red(channel) + Color.green(color) * Color.green(channel) + Color.blue(color) * Color.blue(channel)) / 255;
    }

    @Test
    public void fadeBlendsEachPairOfPhotosWithoutCrop() throws Exception {
        // Fade with three frames a pair and smart face, crop and logo off; three photos form three
        // pairs, nine frames in all.
        Gif gif = new Gif(render(open(false, "video_format", "GIF", "video_transition", "Fade", "video_transition_frames", "3",
                "video_face_switch", false, "video_crop_switch", false, "video_logo_switch", false)));
        assertPairsOfThree(gif, 40, 40);
        // crop off: the whole photo is stretched over the canvas, its black strip included
        assertTrue(near(gif.pixel(0, 5, 40), Color.BLACK, 40));
    }

    @Test
    public void morphWarpsTheFaceMeshBetweenPhotos() throws Exception {
        // Morph with face detection left at its default, at quality Trash, sampled at (20, 20).
        assertPairsOfThree(new Gif(render(open(false, "video_format", "GIF", "video_transition", "Morph", "video_transition_frames", "3",
                "video_quality", "Trash"))), 20, 20);
    }

    @Test
    public void morphWithoutSmartFaceOnlyAsksToTurnItOn() throws Exception {
        VideoActivity video = open(false, "video_transition", "Morph", "video_face_switch", false);
        // The static task reference is kept to show that the click starts no new render.
        AsyncTask<?, ?, ?> before = VideoActivity.videoCreateTask;
        video.findViewById(R.id.video_generate).performClick();
        idle();
        // Instead of rendering, the click shows a dialog that names Face Morph.
        assertTrue(dialogTexts().contains("Face Morph"));
        assertSame(before, VideoActivity.videoCreateTask);
        assertEquals(0, videos().length);
    }

    @Test
    public void previewRendersTheFirstFramesThenGenerateRendersAll() throws Exception {
        // Opened as a premium user; the preview setting asks in a dialog how many frames to
        // render.
        VideoActivity video = open(true);
        setting(video, "preview_btn").performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("2");
        // Two typed into the field limits the preview to the first two frames.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(); // the dialog hands the click to its listener through the main looper
        awaitTask(VideoActivity.videoCreateTask);
        File preview = videos()[0];
        assertEquals(2, mp4Frames(preview).size());
        // The preview is deleted so that render() finds exactly one Vid_ file.
        assertTrue(preview.delete());
        assertEquals(4, mp4Frames(render(video)).size());
    }

    @Test
    public void stopCancelsTheRenderAndDeletesThePartialFile() throws Exception {
        // Twenty fade frames a pair make the render long enough to be stopped midway.
        VideoActivity video = open(false, "video_transition", "Fade", "video_transition_frames", "20");
        video.findViewById(R.id.video_generate).performClick();
        // A percent sign in the progress line shows that frames are being written.
        await(() -> VideoActivity.progressText.getText().toString().contains("%"));
        video.findViewById(R.id.video_stop).performClick();
        // Stopping brings back the generate button at once, before the task has ended.
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_generate).getVisibility());
        awaitTask(VideoActivity.videoCreateTask);
        assertTrue(VideoActivity.videoCreateTask.isCancelled());
        assertEquals(0, videos().length);
        assertEquals("Ready", VideoActivity.progressText.getText().toString());
    }

    @Test
    public void chosenAudioIsMuxedCutToTheVideoLength() throws Exception {
        TestSupport.profile("Alice");
        // Written after profile() so the root folder exists; the file sits in the root, not in the
        // profile folder.
        Files.write(new File(Global.root_path, "Silence.aac").toPath(), silentAac(130)); // 3 s
        VideoActivity video = open(true);
        ListPreference audio = setting(video, "video_audio");
        // The choices are None plus each audio file's name without its extension.
        assertArrayEquals(new CharSequence[]{"None", "Silence"}, audio.getEntries());
        // The change listener is called first, as the preference does on a user pick, so the
        // activity can react; setValue then stores the choice.
        assertTrue(audio.callChangeListener("Silence"));
        audio.setValue("Silence");
        List<Track> tracks = MovieCreator.build(render(video).getPath()).getTracks();
        assertEquals(2, tracks.size());
        double[] seconds = new double[2];
        // The audio track's handler is soun; each duration is in units of that track's timescale,
        // so dividing by it gives seconds.
        for (Track t : tracks) seconds[t.getHandler().equals("soun") ? 1 : 0] = (double) t.getDuration() / t.getTrackMetaData().getTimescale();
        assertEquals(1.2, seconds[0], 0.001); // 4 frames of 300 ms
        // One AAC frame is 1024 / 44100, about 0.023 s, so cutting to whole frames lands within
        // one frame of 1.2 s.
        assertEquals(1.2, seconds[1], 0.03); // whole AAC frames up to 1.2 s
    }

    @Test
    public void emptyCustomDurationAndMissingAudioStillLeaveTheVideo() throws Exception {
        TestSupport.profile("Alice");
        File silence = new File(Global.root_path, "Silence.aac");
        Files.write(silence.toPath(), silentAac(130));
        VideoActivity video = open(true);
        // Picking Custom opens a dialog for the duration instead of storing a value.
        assertTrue(setting(video, "video_frame_duration").callChangeListener("Custom"));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // left empty
        idle();
        ListPreference audio = setting(video, "video_audio");
        assertTrue(audio.callChangeListener("Silence"));
        audio.setValue("Silence");
        // The chosen audio file is removed before the render, so muxing finds no file.
        assertTrue(silence.delete());
        File mp4 = render(video);
        // the silent render stays, at the duration set before (4 frames of 300 ms)
        assertEquals(1.2, FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4)).getVideoTrack().getMeta().getTotalDuration(), 0.001);
        // no root folder: the audio setting has nothing to list and nothing to offer
        Global.root_path = new File(app.getCacheDir(), "gone");
        // Passes as long as the click returns without throwing.
        audio.performClick();
    }

    @Test
    public void audioDownloadSavesEachUrlByItsLastSegmentAndSkipsExisting() throws Exception {
        VideoActivity video = open(true);
        ListPreference audio = setting(video, "video_audio");
        audio.performClick(); // no audio yet: the app offers the download
        assertTrue(dialogTexts().contains("Audio Sync"));
        File energy = new File(Global.root_path, "energy.aac");
        // energy.aac is present before the download with a single frame, and its bytes must stay
        // unchanged.
        Files.write(energy.toPath(), silentAac(1));
        byte[] served = silentAac(50);
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path under /s/ answers with the same 50 silent frames.
        server.createContext("/s/", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        // the app's list points at its audio host; the same task is run against this machine
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/s/";
        try {
            // Files are named by the last path segment without the ?dl=1 query: buddy.aac is
            // saved, and energy.aac, already present, is skipped.
            awaitTask(new VideoActivity.DownloadFileFromURL().execute(base + "buddy.aac?dl=1", base + "energy.aac?dl=1"));
        } finally {
            // Stopped in finally, so a timed-out wait does not leave the port bound.
            server.stop(0);
        }
        assertArrayEquals(served, Files.readAllBytes(new File(Global.root_path, "buddy.aac").toPath()));
        assertArrayEquals(silentAac(1), Files.readAllBytes(energy.toPath()));
        assertEquals("Ready", VideoActivity.progressText.getText().toString());
        // The audio list gains the downloaded file, with its name capitalised, without the screen
        // being reopened.
        assertArrayEquals(new CharSequence[]{"None", "Buddy", "Energy"}, audio.getEntries());
    }

    @Test
    public void videosTabListsOpensSharesAndDeletes() throws Exception {
        // Names Vid_1 and Vid_2 set the tab's order: the GIF first, then the MP4.
        File dir = TestSupport.profile("Alice"), gifFile = new File(dir, "Vid_1.gif"), mp4File = new File(dir, "Vid_2.mp4");
        Bitmap frame = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        AnimatedGifEncoder gif = new AnimatedGifEncoder();
        gif.start(new FileOutputStream(gifFile));
        gif.addFrame(frame);
        gif.finish();
        // One 32-pixel blue frame at one frame a second, encoded with jcodec.
        AndroidSequenceEncoder mp4 = new AndroidSequenceEncoder(NIOUtils.writableFileChannel(mp4File.getPath()), Rational.R(1, 1));
        mp4.encodeImage(frame);
        mp4.finish();
        gallery(false);
        GridView grid = TabVideos.getInstance().getView().findViewById(R.id.gridView);
        // Both the adapter count and the laid-out children must reach two before item views can be
        // clicked.
        await(() -> grid.getAdapter().getCount() == 2 && grid.getChildCount() == 2);
        assertEquals("Videos (2)", SelfiesActivity.Videos.getText().toString());
        ImageItem gifItem = (ImageItem) grid.getAdapter().getItem(0);
        assertTrue(gifItem.getTitle().startsWith("GIF\n"));
        assertTrue(((ImageItem) grid.getAdapter().getItem(1)).getTitle().startsWith("MP4\n"));
        // Thumbnails load after the list and replace the shared placeholder; blue at (100, 100)
        // shows the 32-pixel frame was scaled up.
        assertNotSame(TabVideos.placeholderBitmap, gifItem.getImage());
        assertTrue(near(gifItem.getImage().getPixel(100, 100), Color.BLUE, 16));
        // Clicking an item opens it with an intent whose type follows the file's format.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("image/gif", shadowOf(selfies).getNextStartedActivity().getType());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent open = shadowOf(selfies).getNextStartedActivity();
        assertEquals("video/mp4", open.getType());
        assertEquals(mp4File.getPath(), open.getData().getPath());
        grid.getChildAt(1).findViewById(R.id.btnshare).performClick();
        Intent share = shadowOf(selfies).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        assertEquals(mp4File.getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        grid.getChildAt(0).findViewById(R.id.btnshare).performClick();
        share = shadowOf(selfies).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", share.getType());
        assertEquals(gifFile.getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // Delete removes the file at once; the list and the tab title update afterwards.
        grid.getChildAt(1).findViewById(R.id.btndelete).performClick();
        assertFalse(mp4File.exists());
        await(() -> grid.getAdapter().getCount() == 1);
        assertEquals(gifFile.getPath(), ((ImageItem) grid.getAdapter().getItem(0)).getFilename());
        assertEquals("Videos (1)", SelfiesActivity.Videos.getText().toString());
        // the last video deleted while a swipe reload empties the list: the removal ends quietly
        grid.getChildAt(0).findViewById(R.id.btndelete).performClick();
        // The removal animation is taken right after the click, then a reload empties the list
        // while it still runs.
        android.view.animation.Animation removal = grid.getChildAt(0).getAnimation();
        TabVideos.getInstance().refreshData();
        // Waits for the animation to end, then idles once more so its closing callbacks run.
        await(removal::hasEnded);
        idle();
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals("Videos (0)", SelfiesActivity.Videos.getText().toString());
    }

    /** Waits until every AsyncTask queued so far on the serial executor has run and reported. */
    private static void drainTasks() throws InterruptedException {
        awaitTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        }.execute());
    }

    @Test
    @Config(qualifiers = "h1500dp")
    public void videosTabThumbnailsEveryShownRowAndReloadsWithoutDuplicates() throws Exception {
        File dir = TestSupport.profile("Alice");
        Bitmap frame = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        for (int i = 0; i < 7; i++) {
            AnimatedGifEncoder gif = new AnimatedGifEncoder();
            // Seven one-frame GIFs written with the app's own encoder.
            gif.start(new FileOutputStream(new File(dir, "Vid_" + i + ".gif")));
            gif.addFrame(frame);
            gif.finish();
        }
        gallery(false);
        GridView grid = TabVideos.getInstance().getView().findViewById(R.id.gridView);
        await(() -> grid.getAdapter().getCount() == 7 && grid.getChildCount() == 7);
        // all seven rows are shown: the sixth and seventh get thumbnails too, without a scroll
        await(() -> {
            // Every item must have left the shared placeholder bitmap.
            for (int i = 0; i < 7; i++) if (((ImageItem) grid.getAdapter().getItem(i)).getImage() == TabVideos.placeholderBitmap) return false;
            return true;
        });
        // a second swipe while the first reload runs: each video is listed once
        TabVideos.getInstance().refreshData();
        TabVideos.getInstance().refreshData();
        drainTasks();
        drainTasks();
        assertEquals(7, grid.getAdapter().getCount());
    }

    // ---- the rules the renders rest on ----

    @Test
    public void getDateReadsTheNameInEachFormatOrFallsBackToToday() {
        // Each case pairs a dateFormat value with the pattern expected for 15 March 2020; the
        // optional dot accepts the month's abbreviation with or without a period.
        String[][] cases = {{"Jan 1", "Mar\\.? 15"}, {"Jan 1, 2020", "Mar\\.? 15, 2020"}, {"200101", "200315"}};
        for (String[] c : cases) {
            VideoActivity.dateFormat = c[0];
            // The date comes from the 20200315 part of the IMG_ name.
            String date = VideoActivity.getDate("/x/IMG_20200315_120000.jpg");
            assertTrue(date, date.matches(c[1]));
        }
        // Runs with the last case's format still set, so a name without a date falls back to today
        // in yyMMdd form.
        assertEquals(new SimpleDateFormat("yyMMdd", Locale.CANADA).format(new Date()), VideoActivity.getDate("/x/clip.jpg"));
        // dateFormat is static; putting Jan 1 back keeps this test's value from reaching later
        // tests.
        VideoActivity.dateFormat = "Jan 1";
    }

    @Test
    public void durationBreakdownDropsLeadingZeroUnits() {
        // 90061000 ms is 1 day, 1 h, 1 min and 1 s; each shorter case drops the leading zero
        // units, down to seconds alone as 45 sec, and a negative time gives the closing text.
        assertEquals("01:01:01:01", VideoActivity.getDurationBreakdown(90061000L));
        assertEquals("01:02:05", VideoActivity.getDurationBreakdown(3725000L));
        assertEquals("02:05", VideoActivity.getDurationBreakdown(125000L));
        assertEquals("45 sec", VideoActivity.getDurationBreakdown(45000L));
        assertEquals("almost done...", VideoActivity.getDurationBreakdown(-1L));
    }

    @Test
    public void scaleCropToFitCoversTheTargetAndTrimsBothSidesEvenly() {
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // Landscape: a 40 by 30 source fitted to a height of 30 keeps scale 1, so 10 columns go, 5
        // from each side, exactly the blue bands; portrait does the same to rows. Exact red at
        // opposite corners shows the trim is even.
        for (boolean landscape : new boolean[]{true, false}) { // height fitted, sides trimmed / width fitted, top and bottom
            Bitmap src = Bitmap.createBitmap(landscape ? 40 : 30, landscape ? 30 : 40, Bitmap.Config.ARGB_8888);
            src.eraseColor(Color.RED);
            Canvas c = new Canvas(src);
            c.drawRect(0, 0, landscape ? 5 : 30, landscape ? 30 : 5, blue);
            c.drawRect(landscape ? 35 : 0, landscape ? 0 : 35, landscape ? 40 : 30, 40, blue);
            Bitmap out = VideoActivity.scaleCropToFit(src, 30, 30);
            assertEquals(30, out.getWidth());
            assertEquals(30, out.getHeight());
            assertEquals(Color.RED, out.getPixel(0, 0));
            assertEquals(Color.RED, out.getPixel(29, 29));
        }
    }

    @Test
    public void matrixInverseAndPointInsideTriangle() {
        // Columns are the corners (0,0), (10,0) and (0,10) as homogeneous points; multiplying by
        // the inverse must give the identity.
        float[][] m = {{0, 10, 0}, {0, 0, 10}, {1, 1, 1}};
        float[][] product = VideoActivity.matrixMultiply(1, m, VideoActivity.matrixInverse(m), 3, 3, 3);
        // i % 4 == 0 selects indices 0, 4 and 8, the diagonal, which must be 1; all other entries
        // must be 0 within 1e-5.
        for (int i = 0; i < 9; i++) assertEquals(i % 4 == 0 ? 1 : 0, product[i / 3][i % 3], 1e-5);
        // Two equal rows make the matrix singular, and its inverse is expected to hold a
        // non-finite entry, infinity or NaN.
        assertFalse(Float.isFinite(VideoActivity.matrixInverse(new float[][]{{0, 1, 2}, {0, 1, 2}, {1, 1, 1}})[0][0]));
        Point a = new Point(0, 0), b = new Point(10, 0), c = new Point(0, 10);
        // Both windings of the same triangle count; (8, 8) lies past the edge x + y = 10, and (-1,
        // 2) lies left of x = 0.
        assertTrue(VideoActivity.point_inside_trigon(new Point(2, 2), a, b, c));
        assertTrue(VideoActivity.point_inside_trigon(new Point(2, 2), a, c, b));
        assertFalse(VideoActivity.point_inside_trigon(new Point(8, 8), a, b, c));
        assertFalse(VideoActivity.point_inside_trigon(new Point(-1, 2), a, c, b));
    }

    @Test
    public void gifPaletteKeepsTheMostFrequentColoursAndLzwRoundTrips() throws Exception {
        // 256 colours exact at 5 bits a channel, each at least twice, shuffled (a long LZW stream
        // with table resets), and one rare colour left out of the palette that maps to its nearest.
        int[] argb = new int[128 * 128];
        // Seed 1 fixes the shuffle, so every run writes the same picture.
        Random random = new Random(1);
        for (int i = 0; i < argb.length - 1; i++) {
            // The first 512 pixels cycle through all 256 codes twice, which gives every colour at
            // least two uses; the rest are random codes.
            int k = i < 512 ? i % 256 : random.nextInt(256);
            // k holds 3 bits of red, 3 of green and 2 of blue, spread to 5-bit levels; e.g. red
            // code 1 becomes 4 * 255 / 31 = 32.
            argb[i] = Color.rgb((k & 7) * 4 * 255 / 31, (k >> 3 & 7) * 4 * 255 / 31, (k >> 6) * 8 * 255 / 31);
        }
        // rgb(8, 0, 0) appears once; its nearest palette colour is black, 8 away, rather than red
        // 32, which is 24 away.
        argb[argb.length - 1] = Color.rgb(8, 0, 0);
        File file = new File(app.getCacheDir(), "round.gif");
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(new FileOutputStream(file));
        encoder.addFrame(Bitmap.createBitmap(argb, 128, 128, Bitmap.Config.ARGB_8888));
        encoder.finish();
        Gif gif = new Gif(file);
        // Without a repeat setting the encoder writes no NETSCAPE block.
        assertEquals(-1, gif.loops);
        // Every other pixel comes back exactly, so the palette and the LZW codes decode without
        // loss.
        for (int i = 0; i < argb.length - 1; i++) assertEquals(argb[i], gif.pixel(0, i % 128, i / 128));
        assertEquals(Color.BLACK, gif.pixel(0, 127, 127));
    }
}
