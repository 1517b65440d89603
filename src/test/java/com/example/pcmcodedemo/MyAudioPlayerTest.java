/*
 * Tests MyAudioPlayer over Robolectric's ShadowAudioTrack. setUp registers a listener that appends
 * each written buffer to written and, when onWrite is set, runs that hook once on the writing
 * thread while recording that thread and its track. The player's Handler posts to the main looper,
 * whose message obj values are collected as states once the looper is idled, and the completion
 * listener releases a semaphore. Tests play 5000 random bytes through, pause or stop during the
 * first write, and stop or release while a write is parked.
 */
package com.example.pcmcodedemo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class MyAudioPlayerTest {
    private final List<Object> states = new ArrayList<>();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final Semaphore completions = new Semaphore(0);
    private final byte[] data = new byte[5000];
    /**
     * One-shot hook: set by the test thread and cleared by the writing thread before it runs,
     * hence volatile.
     */
    private volatile Runnable onWrite;
    private volatile Thread writer;
    private volatile AudioTrack writingTrack;
    private MyAudioPlayer player;

    @Before
    public void setUp() {
        new Random(1).nextBytes(data);
        ShadowAudioTrack.setMinBufferSize(1000); // writes of 2000: 2000, 2000, then the last 1000
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            // Recorded before the hook runs, so a write that parks, pauses or stops is still
            // counted.
            written.write(bytes, 0, bytes.length);
            Runnable action = onWrite;
            onWrite = null;
            if (action != null) {
                writer = Thread.currentThread();
                writingTrack = track;
                action.run();
            }
        });
        AudioParam param = new AudioParam();
        param.mFrequency = 8000;
        param.mChannel = AudioFormat.CHANNEL_OUT_MONO;
        param.mSampBit = AudioFormat.ENCODING_PCM_16BIT;
        player = new MyAudioPlayer(new Handler(getMainLooper(), m -> states.add(m.obj)), param);
        player.setDataSource(data);
        player.setPlayCompleteListener(completions::release);
        assertTrue(player.prepare());
    }

    @Test
    public void playsTheWholeBufferThenCompletes() throws Exception {
        player.play();
        assertTrue(completions.tryAcquire(5, TimeUnit.SECONDS));
        player.release();
        shadowOf(getMainLooper()).idle();

        assertArrayEquals(data, written.toByteArray());
        // states is read only after idling, since the Handler runs on the main looper.
        assertEquals(Arrays.<Object>asList(1, 2, 1, 1, 0), states);
    }

    @Test
    public void pauseResumesAtTheOffsetAndStopRestarts() throws Exception {
        playInterruptedByFirstWrite(player::pause);
        assertEquals(Arrays.<Object>asList(1, 2, 3), states);
        player.play();
        assertTrue(completions.tryAcquire(5, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idle();
        // Resuming writes only the remaining 3000 bytes, so both plays together equal data
        // exactly.
        assertArrayEquals(data, written.toByteArray());
        assertEquals(Arrays.<Object>asList(1, 2, 3, 2, 1), states);

        written.reset();
        // A stop during the first write leaves 2000 bytes; the next play starts again from byte 0,
        // so data follows those 2000 bytes.
        playInterruptedByFirstWrite(player::stop);
        player.play();
        assertTrue(completions.tryAcquire(5, TimeUnit.SECONDS));
        byte[] out = written.toByteArray();
        assertArrayEquals(data, Arrays.copyOfRange(out, 2000, out.length));
    }

    @Test
    public void stopOrReleaseDuringAWriteWaitsForThePlaybackThread() throws Exception {
        CountDownLatch writing = new CountDownLatch(1);
        onWrite = () -> {
            writing.countDown();
            // Parks the playback thread inside its write for 300 ms.
            LockSupport.parkNanos(300_000_000L);
        };
        player.play();
        assertTrue(writing.await(5, TimeUnit.SECONDS));
        // Stop and play run while the first thread is parked. The new play must complete once, and
        // the old thread must neither write on nor complete.
        player.stop();
        player.play();
        assertTrue(completions.tryAcquire(5, TimeUnit.SECONDS));
        Thread.sleep(400); // the first thread's write has long returned
        // No second permit means the first thread did not go on to finish its play.
        assertEquals(0, completions.availablePermits());
        byte[] out = written.toByteArray();
        assertArrayEquals(data, Arrays.copyOfRange(out, 2000, out.length));

        CountDownLatch writingAgain = new CountDownLatch(1);
        boolean[] freedDuringTheWrite = new boolean[1];
        onWrite = () -> {
            writingAgain.countDown();
            LockSupport.parkNanos(300_000_000L);
            // Read after the park: an uninitialized track would mean release freed it while this
            // write was still running.
            freedDuringTheWrite[0] = writingTrack.getState() == AudioTrack.STATE_UNINITIALIZED;
        };
        player.play();
        assertTrue(writingAgain.await(5, TimeUnit.SECONDS));
        player.release();
        writer.join(5000);
        shadowOf(getMainLooper()).idle();
        assertFalse(freedDuringTheWrite[0]);
        assertEquals(0, states.get(states.size() - 1));
        assertEquals(0, completions.availablePermits());
    }

    /** Plays, runs the action on the first write and waits for the playback thread to end. */
    private void playInterruptedByFirstWrite(Runnable action) throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        onWrite = () -> {
            action.run();
            ran.countDown();
        };
        player.play();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // Waits for the playback thread to end so written cannot grow after the size check.
        writer.join(5000);
        shadowOf(getMainLooper()).idle();
        // Only the first 2000-byte write happened, because the action ended playback before the
        // next one.
        assertEquals(2000, written.size());
        assertEquals(0, completions.availablePermits());
    }
}
