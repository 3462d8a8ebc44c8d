package com.galrofen.selfie;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.BillingClient;
import com.googlecode.mp4parser.authoring.Movie;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    private final Context app = RuntimeEnvironment.getApplication();
    private File prof;
    private SelfiesActivity selfies;

    @After
    public void tearDown() {
        BillingClient.clearPurchasesForTest();
    }

    /**
     * Profile "Alice" with three 64x48 photos (a black strip at the left, the rest red, green,
     * blue), the given stored settings, then the app's own way in: camera screen, gallery, video
     * wizard. The screen is 320x470, so quality Medium (4) gives an 80x80 canvas.
     */
    private VideoActivity open(boolean premium, Object... settings) throws IOException {
        prof = TestSupport.profile("Alice");
        for (int i = 0; i < 3; i++) {
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(COLORS[i]);
            new Canvas(photo).drawRect(0, 0, 8, 48, new Paint());
            try (OutputStream out = new FileOutputStream(new File(prof, "IMG_2020031" + (i + 1) + "_120000.jpg"))) {
                photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        SharedPreferences.Editor e = Global.getInstance(app).pref.edit().putBoolean("first_run_selfies", false);
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) e.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            else e.putString((String) settings[i], (String) settings[i + 1]);
        }
        e.commit();
        if (premium) BillingClient.addPurchaseForTest("premium_subscription");
        MainActivity main = TestSupport.startMain();
        main.gallery.performClick();
        selfies = Robolectric.buildActivity(SelfiesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        selfies.findViewById(R.id.video_preview).performClick();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(selfies).getNextStartedActivity()).setup().get();
        idle();
        return video;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void awaitTask(AsyncTask<?, ?, ?> task) throws InterruptedException {
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private File[] videos() {
        return prof.listFiles((d, n) -> n.startsWith("Vid_"));
    }

    /** Clicks generate, waits for the render, returns the one video written. */
    private File render(VideoActivity video) throws InterruptedException {
        video.findViewById(R.id.video_generate).performClick();
        awaitTask(VideoActivity.videoCreateTask);
        File[] out = videos();
        assertEquals(Arrays.toString(out), 1, out.length);
        return out[0];
    }

    /** The frames of an MP4 decoded by jcodec, as RGB pictures. */
    private static List<Picture> mp4Frames(File file) throws Exception {
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file));
        List<Picture> frames = new ArrayList<>();
        for (Picture yuv; (yuv = grab.getNativeFrame()) != null; ) {
            Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
            frames.add(rgb);
        }
        return frames;
    }

    private static int pixel(Picture rgb, int x, int y) {
        byte[] d = rgb.getPlaneData(0);
        int o = (y * rgb.getWidth() + x) * 3;
        return Color.rgb(d[o] + 128, d[o + 1] + 128, d[o + 2] + 128);
    }

    /** The frames of a GIF decoded by the JDK's own reader; delays in 1/100 s, loop count. */
    private static final class Gif {
        final List<BufferedImage> frames = new ArrayList<>();
        final List<Integer> delays = new ArrayList<>();
        int width, height, loops = -1;

        Gif(File file) throws IOException {
            try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
                ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
                reader.setInput(in);
                Node screen = find(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
                width = Integer.parseInt(((IIOMetadataNode) screen).getAttribute("logicalScreenWidth"));
                height = Integer.parseInt(((IIOMetadataNode) screen).getAttribute("logicalScreenHeight"));
                for (int i = 0; i < reader.getNumImages(true); i++) {
                    frames.add(reader.read(i));
                    Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                    delays.add(Integer.parseInt(((IIOMetadataNode) find(tree, "GraphicControlExtension")).getAttribute("delayTime")));
                    IIOMetadataNode ext = (IIOMetadataNode) find(tree, "ApplicationExtension");
                    if (ext != null && "NETSCAPE".equals(ext.getAttribute("applicationID"))) {
                        byte[] data = (byte[]) ext.getUserObject();
                        loops = (data[1] & 0xff) | (data[2] & 0xff) << 8;
                    }
                }
            }
        }

        int pixel(int frame, int x, int y) {
            return frames.get(frame).getRGB(x, y);
        }

        private static Node find(Node node, String name) {
            if (node.getNodeName().equals(name)) return node;
            for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                Node found = find(c, name);
                if (found != null) return found;
            }
            return null;
        }
    }

    private static boolean near(int color, int expected, int tolerance) {
        return Math.abs(Color.red(color) - Color.red(expected)) <= tolerance && Math.abs(Color.green(color) - Color.green(expected)) <= tolerance
                && Math.abs(Color.blue(color) - Color.blue(expected)) <= tolerance;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static PreferenceFragmentCompat settings(VideoActivity video) {
        return (PreferenceFragmentCompat) video.getSupportFragmentManager().findFragmentById(R.id.bottom_control_bar);
    }

    /** Silence as AAC-LC ADTS frames (mono, 44.1 kHz): header, then an empty single channel element. */
    static byte[] silentAac(int frames) {
        byte[] frame = {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x01, 0x7F, (byte) 0xFC, 0x01, 0x40, 0x20, 0x07};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) out.write(frame, 0, frame.length);
        return out.toByteArray();
    }

    @Test
    public void generateWritesMp4AtTheFrameDurationAndAnnouncesIt() throws Exception {
        VideoActivity video = open(false, "video_frame_duration", "200", "video_logo_switch", false);
        File mp4 = render(video);
        assertTrue(mp4.getName().matches("Vid_\\d+\\.mp4"));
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
        assertEquals("Ready", VideoActivity.progressText.getText().toString());
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_play).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_share).getVisibility());
        video.findViewById(R.id.video_play).performClick();
        Intent play = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mpeg", play.getType());
        assertEquals(mp4.getAbsolutePath(), play.getData().getPath());
        video.findViewById(R.id.video_share).performClick();
        Intent share = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(mp4.getAbsolutePath(), ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // the Videos tab of the gallery refreshes
        GridView grid = TabVideos.getInstance().getView().findViewById(R.id.gridView);
        await(() -> grid.getAdapter().getCount() == 1);
        assertEquals("Videos (1)", SelfiesActivity.Videos.getText().toString());
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Video is ready!", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void gifFollowsFormatStyleQualityDurationAndOverlays() throws Exception {
        VideoActivity video = open(false, "video_format", "GIF", "video_style", "Rectangle", "video_quality", "Low",
                "video_frame_duration", "500", "show_date_switch", true);
        File file = render(video);
        assertTrue(file.getName().matches("Vid_\\d+\\.gif"));
        Gif gif = new Gif(file);
        assertEquals(4, gif.frames.size());
        assertEquals(53, gif.width);
        assertEquals(78, gif.height);
        assertEquals(Arrays.asList(50, 50, 50, 50), gif.delays);
        assertEquals(0, gif.loops);
        for (int i = 0; i < 4; i++) {
            assertTrue(near(gif.pixel(i, 26, 39), COLORS[i % 3], 16));
            // the logo (top left) and the date (bottom right) are drawn over the photo
            assertFalse(near(gif.pixel(i, 6, 6), COLORS[i % 3], 40));
            boolean dark = false;
            for (int x = 26; x < 53; x++) for (int y = 60; y < 78; y++) dark |= near(gif.pixel(i, x, y), Color.BLACK, 60);
            assertTrue(dark);
        }
    }

    @Test
    public void fadeBlendsEachPairOfPhotosWithoutCrop() throws Exception {
        VideoActivity video = open(false, "video_format", "GIF", "video_transition", "Fade", "video_transition_frames", "3",
                "video_face_switch", false, "video_crop_switch", false, "video_logo_switch", false);
        Gif gif = new Gif(render(video));
        assertEquals(9, gif.frames.size());
        int first = gif.pixel(0, 40, 40), third = gif.pixel(1, 40, 40), twoThirds = gif.pixel(2, 40, 40);
        assertTrue(near(first, Color.RED, 16));
        assertTrue(Color.red(third) > Color.green(third) && Color.green(third) > 40);
        assertTrue(Color.green(twoThirds) > Color.red(twoThirds) && Color.red(twoThirds) > 20);
        assertTrue(near(gif.pixel(3, 40, 40), Color.GREEN, 16));
        assertTrue(near(gif.pixel(6, 40, 40), Color.BLUE, 16));
        // crop off: the whole photo is stretched over the canvas, its black strip included
        assertTrue(near(gif.pixel(0, 5, 40), Color.BLACK, 40));
    }

    @Test
    public void morphWarpsTheFaceMeshBetweenPhotos() throws Exception {
        VideoActivity video = open(false, "video_format", "GIF", "video_transition", "Morph", "video_transition_frames", "3",
                "video_quality", "Trash", "face_mesh_nodes", "1");
        Gif gif = new Gif(render(video));
        assertEquals(9, gif.frames.size());
        assertTrue(near(gif.pixel(0, 20, 20), Color.RED, 16));
        int mid = gif.pixel(1, 20, 20);
        assertTrue(Color.red(mid) > 100 && Color.green(mid) > 40 && Color.blue(mid) < 40);
        assertTrue(near(gif.pixel(3, 20, 20), Color.GREEN, 16));
        assertTrue(near(gif.pixel(6, 20, 20), Color.BLUE, 16));
    }

    @Test
    public void morphWithoutSmartFaceOnlyAsksToTurnItOn() throws Exception {
        VideoActivity video = open(false, "video_transition", "Morph", "video_face_switch", false);
        AsyncTask<?, ?, ?> before = VideoActivity.videoCreateTask;
        video.findViewById(R.id.video_generate).performClick();
        idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Face Morph"));
        assertSame(before, VideoActivity.videoCreateTask);
        assertEquals(0, videos().length);
    }

    @Test
    public void previewRendersTheFirstFramesThenGenerateRendersAll() throws Exception {
        VideoActivity video = open(true);
        settings(video).findPreference("preview_btn").performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("2");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(); // the dialog hands the click to its listener through the main looper
        awaitTask(VideoActivity.videoCreateTask);
        File preview = videos()[0];
        assertEquals(2, mp4Frames(preview).size());
        assertTrue(preview.delete());
        assertEquals(4, mp4Frames(render(video)).size());
    }

    @Test
    public void stopCancelsTheRenderAndDeletesThePartialFile() throws Exception {
        VideoActivity video = open(false, "video_transition", "Fade", "video_transition_frames", "20");
        video.findViewById(R.id.video_generate).performClick();
        await(() -> VideoActivity.progressText.getText().toString().contains("%"));
        video.findViewById(R.id.video_stop).performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_generate).getVisibility());
        awaitTask(VideoActivity.videoCreateTask);
        assertTrue(VideoActivity.videoCreateTask.isCancelled());
        assertEquals(0, videos().length);
        assertEquals("Ready", VideoActivity.progressText.getText().toString());
    }

    @Test
    public void chosenAudioIsMuxedCutToTheVideoLength() throws Exception {
        TestSupport.profile("Alice");
        Files.write(new File(Global.root_path, "Silence.aac").toPath(), silentAac(130)); // 3 s
        VideoActivity video = open(true);
        ListPreference audio = settings(video).findPreference("video_audio");
        assertArrayEquals(new CharSequence[]{"None", "Silence"}, audio.getEntries());
        assertTrue(audio.callChangeListener("Silence"));
        audio.setValue("Silence");
        File mp4 = render(video);
        Movie movie = MovieCreator.build(mp4.getAbsolutePath());
        assertEquals(2, movie.getTracks().size());
        double[] seconds = new double[2];
        for (Track t : movie.getTracks()) seconds[t.getHandler().equals("soun") ? 1 : 0] = (double) t.getDuration() / t.getTrackMetaData().getTimescale();
        assertEquals(1.2, seconds[0], 0.001);
        assertEquals(1.2, seconds[1], 0.03);
    }

    @Test
    public void audioDownloadSavesEachUrlByItsLastSegmentAndSkipsExisting() throws Exception {
        VideoActivity video = open(true);
        ListPreference audio = settings(video).findPreference("video_audio");
        File energy = new File(Global.root_path, "energy.aac");
        audio.performClick(); // no audio yet: the app offers the download
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Audio Sync"));
        Files.write(energy.toPath(), silentAac(1));
        byte[] served = silentAac(50);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/s/", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/s/";
            VideoActivity.DownloadFileFromURL task = new VideoActivity.DownloadFileFromURL();
            task.execute(base + "buddy.aac?dl=1", base + "energy.aac?dl=1");
            awaitTask(task);
        } finally {
            server.stop(0);
        }
        assertArrayEquals(served, Files.readAllBytes(new File(Global.root_path, "buddy.aac").toPath()));
        assertArrayEquals(silentAac(1), Files.readAllBytes(energy.toPath()));
        assertEquals("Ready", VideoActivity.progressText.getText().toString());
        assertArrayEquals(new CharSequence[]{"None", "Buddy", "Energy"}, audio.getEntries());
    }

    @Test
    public void videosTabListsOpensSharesAndDeletes() throws Exception {
        prof = TestSupport.profile("Alice");
        TestSupport.jpeg(new File(prof, "IMG_20200311_120000.jpg"));
        Bitmap frame = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        File gifFile = new File(prof, "Vid_1.gif"), mp4File = new File(prof, "Vid_2.mp4");
        AnimatedGifEncoder gif = new AnimatedGifEncoder();
        gif.start(new FileOutputStream(gifFile));
        gif.addFrame(frame);
        gif.finish();
        AndroidSequenceEncoder mp4 = new AndroidSequenceEncoder(NIOUtils.writableFileChannel(mp4File.getAbsolutePath()), Rational.R(1, 1));
        mp4.encodeImage(frame);
        mp4.finish();
        Global.getInstance(app).pref.edit().putBoolean("first_run_selfies", false).commit();
        MainActivity main = TestSupport.startMain();
        main.gallery.performClick();
        selfies = Robolectric.buildActivity(SelfiesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GridView grid = TabVideos.getInstance().getView().findViewById(R.id.gridView);
        await(() -> grid.getAdapter().getCount() == 2 && grid.getChildCount() == 2);
        assertEquals("Videos (2)", SelfiesActivity.Videos.getText().toString());
        ImageItem gifItem = (ImageItem) grid.getAdapter().getItem(0), mp4Item = (ImageItem) grid.getAdapter().getItem(1);
        assertTrue(gifItem.getTitle().startsWith("GIF\n"));
        assertTrue(mp4Item.getTitle().startsWith("MP4\n"));
        assertNotSame(TabVideos.placeholderBitmap, gifItem.getImage());
        assertTrue(near(gifItem.getImage().getPixel(100, 100), Color.BLUE, 16));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("image/gif", shadowOf(selfies).getNextStartedActivity().getType());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent open = shadowOf(selfies).getNextStartedActivity();
        assertEquals("video/mpeg", open.getType());
        assertEquals(mp4File.getAbsolutePath(), open.getData().getPath());
        grid.getChildAt(0).findViewById(R.id.btnshare).performClick();
        Intent share = shadowOf(selfies).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(gifFile.getAbsolutePath(), ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        grid.getChildAt(1).findViewById(R.id.btndelete).performClick();
        assertFalse(mp4File.exists());
        await(() -> grid.getAdapter().getCount() == 1);
        assertEquals(gifFile.getAbsolutePath(), ((ImageItem) grid.getAdapter().getItem(0)).getFilename());
        assertEquals("Videos (1)", SelfiesActivity.Videos.getText().toString());
    }

    // ---- the rules the renders rest on ----

    @Test
    public void getDateReadsTheNameInEachFormatOrFallsBackToToday() {
        String name = "/x/IMG_20200315_120000.jpg";
        String[][] cases = {{"Jan 1", "Mar\\.? 15"}, {"Jan 1, 2020", "Mar\\.? 15, 2020"}, {"200101", "200315"}};
        for (String[] c : cases) {
            VideoActivity.dateFormat = c[0];
            assertTrue(VideoActivity.getDate(name), VideoActivity.getDate(name).matches(c[1]));
        }
        assertEquals(new java.text.SimpleDateFormat("yyMMdd", java.util.Locale.CANADA).format(new java.util.Date()), VideoActivity.getDate("/x/clip.jpg"));
        VideoActivity.dateFormat = "Jan 1";
    }

    @Test
    public void durationBreakdownDropsLeadingZeroUnits() {
        assertEquals("01:01:01:01", VideoActivity.getDurationBreakdown(90061000L));
        assertEquals("01:02:05", VideoActivity.getDurationBreakdown(3725000L));
        assertEquals("02:05", VideoActivity.getDurationBreakdown(125000L));
        assertEquals("45 sec", VideoActivity.getDurationBreakdown(45000L));
        assertEquals("almost done...", VideoActivity.getDurationBreakdown(-1L));
    }

    @Test
    public void scaleCropToFitCoversTheTargetAndTrimsTheOverflowEvenly() {
        // landscape: height fitted, sides trimmed; portrait: width fitted, top and bottom trimmed
        for (boolean landscape : new boolean[]{true, false}) {
            Bitmap src = Bitmap.createBitmap(landscape ? 40 : 30, landscape ? 30 : 40, Bitmap.Config.ARGB_8888);
            src.eraseColor(Color.RED);
            Canvas c = new Canvas(src);
            Paint blue = new Paint();
            blue.setColor(Color.BLUE);
            if (landscape) c.drawRect(0, 0, 5, 30, blue);
            else c.drawRect(0, 0, 30, 5, blue);
            Bitmap out = VideoActivity.scaleCropToFit(src, 30, 30);
            assertEquals(30, out.getWidth());
            assertEquals(30, out.getHeight());
            assertEquals(Color.RED, out.getPixel(0, 0));
            assertEquals(Color.RED, out.getPixel(29, 29));
        }
    }

    @Test
    public void matrixInverseAndPointInsideTriangle() {
        float[][] m = {{0, 10, 0}, {0, 0, 10}, {1, 1, 1}};
        float[][] product = VideoActivity.matrixMultiply(1, m, VideoActivity.matrixInverse(m), 3, 3, 3);
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) assertEquals(i == j ? 1 : 0, product[i][j], 1e-5);
        assertTrue(Float.isInfinite(VideoActivity.matrixInverse(new float[][]{{0, 1, 2}, {0, 1, 2}, {1, 1, 1}})[0][0])
                || Float.isNaN(VideoActivity.matrixInverse(new float[][]{{0, 1, 2}, {0, 1, 2}, {1, 1, 1}})[0][0]));
        Point a = new Point(0, 0), b = new Point(10, 0), c = new Point(0, 10);
        assertTrue(VideoActivity.point_inside_trigon(new Point(2, 2), a, b, c));
        assertTrue(VideoActivity.point_inside_trigon(new Point(2, 2), a, c, b));
        assertFalse(VideoActivity.point_inside_trigon(new Point(8, 8), a, b, c));
        assertFalse(VideoActivity.point_inside_trigon(new Point(-1, 2), a, c, b));
    }

    @Test
    public void gifPaletteKeepsTheMostFrequentColoursAndLzwRoundTrips() throws Exception {
        // 256 colours exact at 5 bits per channel, each twice, shuffled (long LZW stream, table
        // resets), plus one rare colour that has no palette entry and goes to its nearest.
        int[] argb = new int[128 * 128];
        for (int i = 0; i < 512; i++) {
            int k = i % 256;
            argb[i] = Color.rgb((k & 7) * 4 * 255 / 31, (k >> 3 & 7) * 4 * 255 / 31, (k >> 6) * 8 * 255 / 31);
        }
        Random random = new Random(1);
        for (int i = 512; i < argb.length - 1; i++) argb[i] = argb[random.nextInt(512)];
        argb[argb.length - 1] = Color.rgb(8, 0, 0);
        int[] palette = AnimatedGifEncoder.buildPalette(argb);
        assertEquals(256, palette.length);
        assertFalse(Arrays.stream(palette).anyMatch(p -> p == 0x080000));
        Bitmap frame = Bitmap.createBitmap(argb, 128, 128, Bitmap.Config.ARGB_8888);
        File file = new File(app.getCacheDir(), "round.gif");
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(new FileOutputStream(file));
        encoder.addFrame(frame);
        encoder.finish();
        Gif gif = new Gif(file);
        assertEquals(-1, gif.loops);
        for (int i = 0; i < argb.length - 1; i++) assertEquals(i + "", argb[i], gif.pixel(0, i % 128, i / 128));
        assertEquals(Color.BLACK, gif.pixel(0, 127, 127));
    }
}
