/*
 * Drives MyRecorder under Robolectric with generated PCM. A ShadowAudioRecord source serves tone
 * bursts, then zeros, in reads of chosen sizes. A main-looper Handler sorts the recorder's
 * messages into decoded words (DECODE_MSG_ID) and other states. record() configures 16 kHz mono
 * 16-bit audio, prepares, starts, pumps the looper until a word arrives, then releases. The second
 * test swaps in a spying WordsHandle by reflection to check the blocks fed to the decoder.
 */
package com.example.pcmcodedemo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MyRecorderTest {
    /**
     * tones() sizes each character from this rate too: 70 ms is 1120 samples, or 2240 bytes.
     */
    private static final int RATE = 16000; // blocks of 1600 bytes, reads of 8000
    private final List<Object> states = new ArrayList<>();
    private final List<Object> words = new ArrayList<>();
    /**
     * The callback runs only when the test idles the main looper; it answers add()'s true, marking
     * each message handled.
     */
    private final MyRecorder recorder = new MyRecorder(new Handler(getMainLooper(),
            m -> (m.what == MyRecorder.DECODE_MSG_ID ? words : states).add(m.obj)),
            RuntimeEnvironment.getApplication());

    @Test
    public void recordsTonesAndPostsTheDecodedWords() throws Exception {
        // Both characters take 2 * 2240 = 4480 bytes, so the first read holds them; the zeros
        // after them give the decoder its closing silence.
        record(tones("Hi"), 8000);
        assertEquals(Arrays.<Object>asList("Hi"), words);
        assertEquals(Arrays.<Object>asList(5, 6, 8, 4), states);
    }

    @Test
    public void carriesPartialBlocksAcrossReads() throws Exception {
        final ByteArrayOutputStream fed = new ByteArrayOutputStream();
        final Set<Integer> sizes = Collections.synchronizedSet(new HashSet<Integer>());
        Field handle = MyRecorder.class.getDeclaredField("mWordsHandle");
        handle.setAccessible(true);
        // WordsHandle's constructor ignores its Context, so null is accepted; the spy is set
        // before record() so every block passes through it.
        handle.set(recorder, new WordsHandle(null) {
            @Override
            public int JNIdecoderWrite(byte[] block) {
                sizes.add(block.length);
                fed.write(block, 0, block.length);
                return super.JNIdecoderWrite(block);
            }
        });
        byte[] pcm = tones("Hi");
        // 2500 leaves 900 over; 300 more still make no block; the next read completes it.
        record(pcm, 2500, 300);
        assertEquals(Arrays.<Object>asList("Hi"), words);
        assertEquals(Collections.singleton(1600), sizes);
        // Only the first pcm.length bytes are compared, since the zero padding that follows is fed
        // as well.
        assertArrayEquals(pcm, Arrays.copyOf(fed.toByteArray(), pcm.length));
    }

    /** Records the PCM, then silence, in reads of the given sizes in turn until words arrive. */
    private void record(final byte[] pcm, final int... reads) throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int served;
            private int count;

            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                // count cycles through the sizes, e.g. 2500, 300, 2500, ..., each capped by what
                // was asked for.
                int n = Math.min(size, reads[count++ % reads.length]);
                for (int i = 0; i < n; i++, served++) {
                    // Past the PCM the source serves zeros, the silence that ends the words.
                    buf[offset + i] = served < pcm.length ? pcm[served] : 0;
                }
                return n;
            }
        });
        AudioParam param = new AudioParam();
        param.mFrequency = RATE;
        param.mChannel = AudioFormat.CHANNEL_IN_MONO;
        param.mSampBit = AudioFormat.ENCODING_PCM_16BIT;
        recorder.setRecorderParam(param);
        assertTrue(recorder.prepare());
        assertTrue(recorder.start());
        // At most 500 rounds of 10 ms; each idle delivers the messages posted so far.
        for (int i = 0; i < 500 && words.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        recorder.release();
        // Delivers any messages still queued, so the lists are complete before the assertions.
        shadowOf(getMainLooper()).idle();
    }

    /** The stand-in's scheme: per character a 40 ms tone of 1000 + (c - 32) * 50 Hz, 30 ms quiet. */
    private static byte[] tones(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (char c : text.toCharArray()) {
            for (int i = 0; i < RATE * 70 / 1000; i++) {
                // The first 640 samples carry the tone and the rest of the 1120 are zero; for 'H'
                // (72) that is 1000 + 40 * 50 = 3000 Hz at amplitude 12000.
                int s = i < RATE * 40 / 1000
                        ? (int) (12000 * Math.sin(2 * Math.PI * (1000 + (c - 32) * 50) * i / RATE)) : 0;
                // Low byte then high byte, little-endian; write() keeps only the low 8 bits of
                // each int.
                out.write(s);
                out.write(s >> 8);
            }
        }
        return out.toByteArray();
    }
}
