// Stand-in for the native sound-wave decoder (libWordsHandle, JNI) of com.example.pcmcodedemo.
// It does no real acoustic decoding. Its own plain scheme, on 16-bit little-endian mono PCM fed in
// 50 ms blocks: a character c (ASCII 32..126) is a tone burst (>= 10 ms) of 1000 + (c - 32) * 50 Hz,
// bursts are parted by >= 20 ms of silence, and 200 ms of silence after the last burst end the
// words. A burst's tone is measured by counting its zero crossings between loud samples
// (|sample| >= 4000); tones above half the sample rate cannot be carried.
package com.example.pcmcodedemo;

import android.content.Context;

public class WordsHandle {
    private static final int LOUD = 4000;
    private static final int BASE_HZ = 1000;
    private static final int STEP_HZ = 50;

    private int frequency;
    private int blockSize;
    private final StringBuilder words = new StringBuilder();
    /** sample counter over all blocks since the last reset */
    private long pos;
    private long lastLoud = -1;
    private long burstStart = -1;
    private short prev;
    /** zero crossings confirmed by a loud sample after them, and crossings still pending */
    private int crossings;
    private long firstCross;
    private long lastCross;
    private int pending;
    private long pendingLast;

    public WordsHandle(Context context) {
    }

    /**
     * Starts a decoder for the sample rate; answers the block size in bytes that every
     * JNIdecoderWrite takes (50 ms of samples). This stand-in has one scheme for every type.
     */
    public int JNIdecoderPrepare(int type, int frequency) {
        this.frequency = frequency;
        blockSize = frequency / 20 * 2;
        JNIdecoderReset();
        return blockSize;
    }

    /**
     * Feeds one block. Answers -1 (not prepared, wrong block size, or a tone outside the
     * alphabet), 1 (nothing heard yet), 2 (words complete: read JNIgetDecordResult) or 0.
     */
    public int JNIdecoderWrite(byte[] block) {
        if (blockSize <= 0 || block == null || block.length != blockSize) {
            return -1;
        }
        boolean error = false;
        for (int i = 0; i + 1 < block.length; i += 2, pos++) {
            short s = (short) ((block[i] & 0xff) | (block[i + 1] << 8));
            if (burstStart >= 0 && (prev < 0) != (s < 0)) {
                if (pending == 0 && crossings == 0) {
                    firstCross = pos;
                }
                pending++;
                pendingLast = pos;
            }
            prev = s;
            if (Math.abs(s) >= LOUD) {
                if (burstStart < 0) {
                    burstStart = pos;
                    crossings = 0;
                    pending = 0;
                }
                crossings += pending;
                if (pending > 0) {
                    lastCross = pendingLast;
                }
                pending = 0;
                lastLoud = pos;
            } else if (burstStart >= 0 && pos - lastLoud > frequency / 100) {
                error |= !endBurst();
            }
        }
        if (error) {
            return -1;
        }
        if (words.length() == 0) {
            return burstStart < 0 ? 1 : 0;
        }
        return burstStart < 0 && pos - lastLoud >= frequency / 5 ? 2 : 0;
    }

    /** Turns the burst just ended into a character; false when its tone is outside the alphabet. */
    private boolean endBurst() {
        long length = lastLoud - burstStart;
        burstStart = -1;
        pending = 0;
        if (length < frequency / 100 || crossings < 2 || lastCross <= firstCross) {
            return true;
        }
        double hz = (crossings - 1) * (double) frequency / (2.0 * (lastCross - firstCross));
        int index = (int) Math.round((hz - BASE_HZ) / STEP_HZ);
        if (index < 0 || index > 94) {
            return false;
        }
        words.append((char) (32 + index));
        return true;
    }

    /** The words read since the last reset. */
    public String JNIgetDecordResult() {
        return words.toString();
    }

    public void JNIdecoderReset() {
        words.setLength(0);
        pos = 0;
        lastLoud = -1;
        burstStart = -1;
        prev = 0;
        crossings = 0;
        pending = 0;
    }

    /** Frees the decoder; JNIdecoderWrite answers -1 until the next prepare. */
    public void JNIdecorderDestoy() {
        blockSize = 0;
        JNIdecoderReset();
    }
}
