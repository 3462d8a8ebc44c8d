/*
 * Writes the GIF straight onto the caller's stream. start writes the signature. The first addFrame
 * fixes the size and writes the screen header and, when set, the loop block. Every frame then
 * writes its control block, image header, colour table and compressed pixels, and finish writes
 * the trailer and closes the stream. setRepeat must come before the first frame, and setDelay
 * before each frame it should affect. An IOException makes a method return false instead of
 * throwing.
 */
package com.galrofen.selfie;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an animated GIF89a: start, setRepeat and setDelay, one addFrame per frame, then finish.
 * Every frame gets its own 256-colour table, made from the colours that occur most in it, and its
 * pixels are compressed with LZWEncoder. Frames take the size of the first one.
 */
public class AnimatedGifEncoder {
    private OutputStream out;
    private int width;
    private int height;
    private int repeat = -1;
    private int delay = 0;
    /**
     * Set again by start, so after finish the same encoder can write a new file with a new size.
     */
    private boolean firstFrame = true;

    public boolean start(OutputStream os) {
        if (os == null) {
            return false;
        }
        out = os;
        firstFrame = true;
        try {
            writeString("GIF89a");
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * How often the animation plays again: 0 loops forever, -1 (the default) plays it once.
     */
    public void setRepeat(int iter) {
        repeat = iter;
    }

    /**
     * The time each frame shows, in milliseconds (stored in hundredths of a second).
     */
    public void setDelay(int ms) {
        // Example: 250 ms becomes 25 hundredths, and 4 ms rounds down to 0.
        delay = Math.round(ms / 10.0f);
    }

    public boolean addFrame(Bitmap frame) {
        if (frame == null || out == null) {
            return false;
        }
        try {
            if (firstFrame) {
                width = frame.getWidth();
                height = frame.getHeight();
                writeScreenDescriptor();
                // A repeat of 0 is written as loop count 0, which means forever; any negative
                // value leaves the block out, so viewers play the animation once.
                if (repeat >= 0) {
                    writeNetscapeExtension();
                }
                firstFrame = false;
            } else if (frame.getWidth() != width || frame.getHeight() != height) {
                // Later frames of another size are stretched to the first frame's size, not
                // cropped.
                frame = Bitmap.createScaledBitmap(frame, width, height, true);
            }
            // Rows are read with stride width, so argb[y * width + x] is pixel (x, y).
            int[] argb = new int[width * height];
            frame.getPixels(argb, 0, width, 0, 0, width, height);
            int[] palette = buildPalette(argb);
            byte[] indexed = indexPixels(argb, palette);
            writeGraphicControlExtension();
            writeImageDescriptor();
            // All 256 entries go out as red, green and blue bytes, 768 bytes in all, which matches
            // the 0x87 flag in the image descriptor.
            for (int color : palette) {
                out.write((color >> 16) & 0xff);
                out.write((color >> 8) & 0xff);
                out.write(color & 0xff);
            }
            // The 8 matches the 8-bit palette indexes held in indexed.
            new LZWEncoder(width, height, indexed, 8).encodeImage(out);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public boolean finish() {
        if (out == null) {
            return false;
        }
        try {
            // 0x3b is the GIF trailer byte that ends the file.
            out.write(0x3b);
            out.flush();
            out.close();
        } catch (IOException e) {
            return false;
        }
        // Reached only on success. Later addFrame or finish calls return false until start is
        // called again.
        out = null;
        return true;
    }

    /**
     * The 256 most frequent colours of the frame at 5 bits per channel, unused entries black.
     */
    static int[] buildPalette(int[] argb) {
        Map<Integer, Integer> counts = new HashMap<>();
        for (int pixel : argb) {
            counts.merge(reduce(pixel), 1, Integer::sum);
        }
        Integer[] colors = counts.keySet().toArray(new Integer[0]);
        // Sorts colours by pixel count, highest first. The sort is stable, so ties keep the
        // HashMap's key order.
        Arrays.sort(colors, (a, b) -> counts.get(b) - counts.get(a));
        int[] palette = new int[256];
        for (int i = 0; i < Math.min(256, colors.length); i++) {
            int c = colors[i];
            // Spreads each 5-bit channel back over 0 to 255: 31 gives 255, and 16 gives 16 * 255 /
            // 31 = 131.
            palette[i] = (((c >> 10) & 31) * 255 / 31) << 16 | (((c >> 5) & 31) * 255 / 31) << 8 | ((c & 31) * 255 / 31);
        }
        return palette;
    }

    private static int reduce(int pixel) {
        // Keeps the top 5 bits of red, green and blue and drops alpha. Example: 0xFFFF8000 gives
        // red 31, green 16 and blue 0, packed as 31<<10 | 16<<5 = 32256.
        return ((pixel >> 19) & 31) << 10 | ((pixel >> 11) & 31) << 5 | ((pixel >> 3) & 31);
    }

    /**
     * Each pixel as the index of the nearest palette colour.
     */
    static byte[] indexPixels(int[] argb, int[] palette) {
        byte[] indexed = new byte[argb.length];
        Map<Integer, Integer> nearest = new HashMap<>();
        for (int i = 0; i < argb.length; i++) {
            int pixel = argb[i];
            // The lookup is cached per 15-bit colour, so all pixels sharing a reduced colour get
            // the index found for the first of them. The 256-entry search then runs once per
            // distinct colour, not once per pixel.
            Integer index = nearest.get(reduce(pixel));
            if (index == null) {
                int best = Integer.MAX_VALUE;
                index = 0;
                for (int p = 0; p < palette.length; p++) {
                    int dr = ((palette[p] >> 16) & 0xff) - ((pixel >> 16) & 0xff);
                    int dg = ((palette[p] >> 8) & 0xff) - ((pixel >> 8) & 0xff);
                    int db = (palette[p] & 0xff) - (pixel & 0xff);
                    // Squared RGB distance to the pixel's full 8-bit colour. The strict < keeps
                    // the lowest index when distances tie.
                    int d = dr * dr + dg * dg + db * db;
                    if (d < best) {
                        best = d;
                        index = p;
                    }
                }
                nearest.put(reduce(pixel), index);
            }
            // Indexes above 127 become negative bytes, but their bit pattern still holds the 0 to
            // 255 index.
            indexed[i] = (byte) (int) index;
        }
        return indexed;
    }

    private void writeScreenDescriptor() throws IOException {
        // GIF stores 16-bit numbers low byte first, which is how writeShort writes them.
        writeShort(width);
        writeShort(height);
        out.write(0); // no global colour table: each frame brings its own
        out.write(0); // background colour index
        out.write(0); // pixel aspect ratio
    }

    private void writeNetscapeExtension() throws IOException {
        out.write(0x21);
        out.write(0xff);
        out.write(11);
        writeString("NETSCAPE2.0");
        // A 3-byte sub-block: id 1, then the loop count.
        out.write(3);
        out.write(1);
        writeShort(repeat);
        out.write(0);
    }

    private void writeGraphicControlExtension() throws IOException {
        out.write(0x21);
        out.write(0xf9);
        out.write(4);
        out.write(0); // no disposal, no transparency
        writeShort(delay);
        // The transparent colour index, unused here, then the block terminator.
        out.write(0);
        out.write(0);
    }

    private void writeImageDescriptor() throws IOException {
        out.write(0x2c);
        // The frame sits at 0,0 and covers the whole logical screen.
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        out.write(0x87); // local colour table of 2^(7+1) = 256 entries
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Each char is cut to its low byte, which leaves the ASCII signatures written here
            // unchanged.
            out.write((byte) s.charAt(i));
        }
    }
}
