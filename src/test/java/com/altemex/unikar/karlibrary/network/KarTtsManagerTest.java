/*
 * Runs KarTtsManager's calls against StandInServer and reads each answer through a callback
 * recorder. call() implements the requested callback interface with a dynamic Proxy, stores the
 * invoked method's name and arguments, and waits through Wait.until until an invocation arrives;
 * ok() also requires the first argument to be 0. Results are then taken by index: [1] is the code,
 * and [2] or [3] is the payload, depending on the callback. One test follows a custom voice from
 * task creation through upload, audition and deletion; the other covers cancellation, feedback,
 * oral evaluation and error paths.
 */
package com.altemex.unikar.karlibrary.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.altemex.karrobot.RobotOwner;
import com.altemex.karrobot.Wait;
import com.altemex.unikar.karlibrary.model.AuditionInfo;
import com.altemex.unikar.karlibrary.model.CttsTaskInfo;
import com.altemex.unikar.karlibrary.model.OralEvaluaterResponse;
import com.altemex.unikar.karlibrary.model.PronunciationPersonInfo;
import com.altemex.unikar.karlibrary.model.TtsTaskStatus;
import com.altemex.unikar.karlibrary.model.tts.CttsStatusBean;
import com.altemex.unikar.karlibrary.util.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class KarTtsManagerTest {
    private Context app;
    private KarTtsManager tts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only constructed; the object itself is not kept.
        new RobotOwner(app);
        tts = new KarTtsManager(app);
    }

    /** Starts a call; its callback's answer as {method name, arguments...}. */
    private <T> Object[] call(Class<T> type, Consumer<T> start) {
        Object[][] got = new Object[1][];
        // Each invocation overwrites the slot, so the answer seen is whichever one is there when
        // the wait ends. The handler returns null, which suits void callback methods.
        start.accept(type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            Object[] a = new Object[args.length + 1];
            a[0] = m.getName();
            System.arraycopy(args, 0, a, 1, args.length);
            got[0] = a;
            return null;
        })));
        Wait.until(() -> got[0] != null);
        return got[0];
    }

    private <T> Object[] ok(Class<T> type, Consumer<T> start) {
        Object[] a = call(type, start);
        // Compared as objects with Integer 0, so a code boxed as another number type would fail.
        assertEquals(0, a[1]);
        return a;
    }

    /** 16-bit PCM: 1000 loud samples, 1000 silent. */
    private String recording() throws Exception {
        // 4000 bytes are 2000 16-bit samples: bytes of 64 make each of the first 1000 samples
        // 0x4040, and the rest stay zero.
        byte[] pcm = new byte[4000];
        Arrays.fill(pcm, 0, 2000, (byte) 64);
        File file = File.createTempFile("rec", ".pcm", app.getCacheDir());
        Files.write(file.toPath(), pcm);
        return file.getPath();
    }

    @Test
    public void customVoiceFromTaskToAuditionAndDelete() throws Exception {
        String code = ((CttsTaskInfo) ok(CreateTaskCallback.class, tts::createTtsTask)[3]).getModeCode();
        // Starting before any audio is uploaded answers 2007.
        assertEquals(2007, call(CommonCallback.class, cb -> tts.startTtsTask(code, false, cb))[1]);
        String path = recording();
        // Uploads the same recording once for each numbered text the server lists.
        for (Object num : ((Map<?, ?>) ok(ResourceTextCallback.class, tts::queryResourceText)[3]).keySet()) {
            ok(CommonCallback.class, cb -> tts.uploadAudioResource(code, path, (String) num, cb));
        }
        // With every text recorded, the same start call now succeeds.
        ok(CommonCallback.class, cb -> tts.startTtsTask(code, false, cb));
        TtsTaskStatus status = (TtsTaskStatus) ok(TaskStatusCallback.class, cb -> tts.queryTtsTaskStatus(code, cb))[3];
        assertNotNull(status.getStatus());

        PronunciationPersonInfo person = new PronunciationPersonInfo();
        person.setModeCode(code);
        person.setName("Nana");
        // Speed is sent as the string "25" and comes back as the int 25 in the audition info.
        person.setSpeed("25");
        ok(CommonCallback.class, cb -> tts.updatePronunciationPerson(person, cb));
        PronunciationPersonInfo v = ((List<PronunciationPersonInfo>) ok(PronunciationListCallback.class,
                tts::getPronunciationPersonList)[3]).get(0);
        assertEquals("Nana", v.getName());
        AuditionInfo info = (AuditionInfo) ok(AuditionInfoCallback.class, cb -> tts.getAuditionInfo(code, cb))[3];
        assertEquals(25, info.getSpeed());
        // Speed 25 and two values of 50; the answer is a local file path, and that file must not
        // be empty.
        String audio = (String) ok(GetAuditionStreamCallback.class, cb -> tts.getAuditionStream(code, 25, 50, 50, cb))[3];
        assertTrue(new File(audio).length() > 0);

        ok(HttpCallback.class, cb -> tts.deleteTTSPlayer(code, cb));
        assertTrue(((List<?>) ok(PronunciationListCallback.class, tts::getPronunciationPersonList)[3]).isEmpty());
    }

    @Test
    public void cancelFeedbackOralEvaluationAndErrors() throws Exception {
        String code = ((CttsTaskInfo) ok(CreateTaskCallback.class, tts::createTtsTask)[3]).getModeCode();
        ok(CommonCallback.class, cb -> tts.cancelTtsTask(code, cb));
        // This callback's payload is its second argument, index 2; after cancelling, no resource
        // is counted as used.
        assertEquals(0, ((CttsStatusBean) ok(HttpCallback.class, tts::queryCttsResourceStatus)[2]).getUsed());
        ok(CommonCallback.class, cb -> tts.userFeedback("good", 5, cb));

        String path = recording();
        List<OralEvaluaterResponse.Line> lines = (List<OralEvaluaterResponse.Line>) call(OralEvaluateCallback.class,
                cb -> tts.oralEvaluate("One. Two.", path, 5000, "http://tts-api.example/oral/evaluate", cb))[1];
        assertEquals(2, lines.size());
        assertEquals("One", lines.get(0).getUsertext());

        // Another device app key makes the list call fail with 2001 and no list.
        SharedPreferencesHelper.setDeviceAppkey(app, "dk-someone-else");
        Object[] a = call(PronunciationListCallback.class, tts::getPronunciationPersonList);
        assertEquals(2001, a[1]);
        assertNull(a[3]);

        // A route answering plain text makes the evaluation end in onError instead of a result.
        StandInServer.get().route("/test/garbled", r -> "busy");
        assertEquals("onError", call(OralEvaluateCallback.class,
                cb -> tts.oralEvaluate("One.", path, 5000, "http://tts-api.example/test/garbled", cb))[0]);
    }
}
