/*
 * Compresses palette-index pixels with variable-width LZW in the GIF image-data layout: a code
 * size byte, the code stream cut into sub-blocks of at most 254 bytes each led by its length, then
 * a zero byte. encodeImage resets the pixel cursor and drives compress, which finds (prefix,
 * pixel) pairs in an open-addressed hash table and hands each emitted code to outputCode.
 * outputCode then packs the codes least significant bit first and widens them as the table fills.
 */
package com.galrofen.selfie;

import java.io.IOException;
import java.io.OutputStream;

class LZWEncoder {

    private static final int EOF = -1;
    int maxBits = 12;
    int maxTableSize = 4096;
    int initBits;
    int clearCode;
    int eofCode;
    /**
     * Parallel arrays: hashKeys holds each slot's packed key, or -1 when empty, and hashCodes
     * holds the code assigned to it.
     */
    int[] hashKeys = new int[5003];
    int[] hashCodes = new int[5003];
    int hashSize = 5003;
    int freeEntry = 0; // first unused entry
    boolean clearFlag = false;
    int accumulator = 0;
    int bitsInAccumulator = 0;
    int[] bitMasks = {0x0000, 0x0001, 0x0003, 0x0007, 0x000F, 0x001F,
            0x003F, 0x007F, 0x00FF, 0x01FF, 0x03FF, 0x07FF, 0x0FFF, 0x1FFF,
            0x3FFF, 0x7FFF, 0xFFFF};
    int currentCodeSize;
    int maxCode;
    int bufferCount;
    byte[] packetBuffer = new byte[256];
    private int imgW;
    private int imgH;
    private byte[] pixAry;
    private int initCodeSize;
    private int remaining;
    private int curPixel;

    LZWEncoder(int width, int height, byte[] pixels, int colorDepth) {
        imgW = width;
        imgH = height;
        pixAry = pixels;
        initCodeSize = Math.max(2, colorDepth);
    }

    private int nextPixel() {
        if (remaining == 0) return EOF;
        --remaining;
        byte pix = pixAry[curPixel++];
        // Masking turns the signed byte back into 0..255, so pixel 0xFF reads as 255 and is never
        // mistaken for EOF.
        return pix & 0xff;
    }

    final int bitMask(int nbits) {
        return (1 << nbits) - 1;
    }

    void appendByte(byte code, OutputStream outs) throws IOException {
        packetBuffer[bufferCount++] = code;
        if (bufferCount >= 254) {
            flushPacket(outs);
        }
    }

    void resetTable(OutputStream outs) throws IOException {
        clearHashTable(hashSize);
        freeEntry = clearCode + 2;
        clearFlag = true;
        outputCode(clearCode, outs);
    }

    void clearHashTable(int hsize) {
        for (int i = 0; i < hsize; ++i) hashKeys[i] = -1;
    }

    void compress(int init_bits, OutputStream outs) throws IOException {
        int fcode;
        int i;
        int c;
        int ent;
        int disp;
        int hsize_reg;
        int hshift;

        // Initial number of bits
        initBits = init_bits;

        // Set up the necessary values
        clearFlag = false;
        currentCodeSize = initBits;
        maxCode = bitMask(currentCodeSize);

        // Example with colorDepth 8: init_bits 9 gives clear code 256, end code 257, first free
        // code 258 and maxCode 511.
        clearCode = 1 << (init_bits - 1);
        eofCode = clearCode + 1;
        freeEntry = clearCode + 2;

        bufferCount = 0; // clear packet
        ent = nextPixel();
        hshift = 0;
        // Counts the doublings of 5003 that stay below 65536 (four), so hshift ends as 4. With
        // pixels under 256 and codes under 4096, the xor index stays below 4096 and inside the
        // table.
        for (fcode = hashSize; fcode < 65536; fcode *= 2)
            ++hshift;
        // set hash code range
        hshift = 8 - hshift;
        hsize_reg = hashSize;
        // clear hash table
        clearHashTable(hsize_reg);

        outputCode(clearCode, outs);

        outer_loop:
        while ((c = nextPixel()) != EOF) {
            // Puts the pixel above the 12 bits that hold the prefix code, so each (prefix, pixel)
            // pair gets its own key.
            fcode = (c << maxBits) + ent;
            i = (c << hshift) ^ ent; // xor hashing
            if (hashKeys[i] == fcode) {
                ent = hashCodes[i];
                // skip to next iteration
                continue;
            } else if (hashKeys[i] >= 0) { // non-empty slot

                // On a collision, steps backwards by a fixed amount, wrapping at the table size,
                // until it finds the key or an empty slot. An empty slot leaves i there for the
                // insert below.
                disp = hsize_reg - i; // secondary hash
                if (i == 0)
                    disp = 1;
                do {
                    if ((i -= disp) < 0)
                        i += hsize_reg;

                    if (hashKeys[i] == fcode) {
                        ent = hashCodes[i];
                        continue outer_loop;
                    }
                } while (hashKeys[i] >= 0);
            }
            outputCode(ent, outs);
            ent = c;
            // Once 4096 codes are in use, no entry is added; instead the table is cleared and a
            // clear code is sent.
            if (freeEntry < maxTableSize) {
                hashCodes[i] = freeEntry++; // code -> hashtable
                hashKeys[i] = fcode;
            } else
                resetTable(outs);
        }
        // Put out the final code.
        outputCode(ent, outs);
        outputCode(eofCode, outs);
    }

    void encodeImage(OutputStream os) throws IOException {
        // Write "initial code size" byte
        os.write(initCodeSize);

        // The count comes from width times height rather than the array length, so the pixel array
        // must hold at least that many entries.
        remaining = imgW * imgH; // reset navigation variables
        curPixel = 0;
        compress(initCodeSize + 1, os); // Go encode the data
        os.write(0); // Write block terminator
    }

    void flushPacket(OutputStream outs) throws IOException {
        if (bufferCount > 0) {
            outs.write(bufferCount);
            outs.write(packetBuffer, 0, bufferCount);
            bufferCount = 0;
        }
    }

    void outputCode(int code, OutputStream outs) throws IOException {
        // Keeps only the bits not yet written, then places the new code above them.
        accumulator &= bitMasks[bitsInAccumulator];
        if (bitsInAccumulator > 0)
            accumulator |= (code << bitsInAccumulator);
        else
            accumulator = code;
        bitsInAccumulator += currentCodeSize;
        while (bitsInAccumulator >= 8) {
            appendByte((byte) (accumulator & 0xff), outs);
            accumulator >>= 8;
            bitsInAccumulator -= 8;
        }

        // If the next entry is going to be too big for the code size,
        // then increase it, if possible.
        if (freeEntry > maxCode || clearFlag) {
            if (clearFlag) {
                maxCode = bitMask(currentCodeSize = initBits);
                clearFlag = false;
            } else {
                // Widens the code by one bit when the next free code no longer fits. At 12 bits
                // maxCode becomes 4096, which freeEntry never passes, so the width stops at 12.
                ++currentCodeSize;
                if (currentCodeSize == maxBits)
                    maxCode = maxTableSize;
                else
                    maxCode = bitMask(currentCodeSize);
            }
        }

        // Writes out the last partial byte, with its high bits zero, then flushes the open
        // sub-block.
        if (code == eofCode) {
            // At EOF, write the rest of the buffer.
            while (bitsInAccumulator > 0) {
                appendByte((byte) (accumulator & 0xff), outs);
                accumulator >>= 8;
                bitsInAccumulator -= 8;
            }
            flushPacket(outs);
        }
    }
}
