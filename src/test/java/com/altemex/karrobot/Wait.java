package com.altemex.karrobot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/** Runs the main looper (its clock too) until the app's network answers have been delivered. */
public final class Wait {
    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until no request of the app is under way and every answer is delivered. */
    public static void settled() {
        Dispatcher requests = ((OkHttpClient) ReflectionHelpers.getField(OkHttpUtils.getInstance(), "mClient")).dispatcher();
        until(() -> requests.queuedCallsCount() + requests.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }
}
