/*
 * Exercises the update check that starting HomeActivity triggers, against the "versions" list in
 * StandInServer's shared state. publish adds one version entry and tearDown removes that same
 * entry, so each test sees only what it published. The update file is read from disk per test, and
 * the md5 published with it decides whether a download is accepted. Helpers find the update
 * dialog, tap its ok button, wait for the install intent and rebuild the listener's events from
 * log lines, which the tests compare in order. One test uses UniOTAManager directly, with no
 * activity.
 */
package com.altemex.karrobot.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.Session;
import com.altemex.karrobot.Wait;
import com.altemex.karrobot.ui.HomeActivity;
import com.altemex.uniotaserver.client.DownLoadTaskInfo;
import com.altemex.uniotaserver.client.UniOTAError;
import com.altemex.uniotaserver.client.UniOTAEvent;
import com.altemex.uniotaserver.client.UniOTAManager;
import com.altemex.uniotaserver.client.UniOTAManagerListener;
import com.altemex.uniotaserver.client.UniOTAResult;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/** The update check HomeActivity starts, against the stand-in server's "versions" (the app is version code 1). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private StandInServer server;
    /**
     * Bytes of the update file the server hands out; several tests flip one bit in a copy to
     * publish an md5 that cannot match.
     */
    private byte[] file;
    /**
     * Kept so that tearDown removes exactly the entry publish added.
     */
    private JsonObject published;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.get();
        // The path is relative, so it resolves against the working directory the tests run in.
        file = Files.readAllBytes(Paths.get("stubs/ota/kar-update.bin"));
    }

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle(); // the progress dialog's dismissal, posted at the last progress
        // Removes this test's entry so the next test's version list is back to what the server
        // held before.
        server.state.getAsJsonArray("versions").remove(published);
    }

    private void publish(int code, String md5) {
        published = new JsonObject();
        published.addProperty("versionCode", code);
        // versionName follows the code, e.g. code 2 gives "1.2", which then appears in the saved
        // file name "1.2-KAR.apk".
        published.addProperty("versionName", "1." + code);
        published.addProperty("file", "kar-update.bin");
        published.addProperty("md5", md5);
        // The note ends with the code, so tapUpdate can tell which published entry the dialog
        // shows.
        published.addProperty("releaseNote", "修复了若干问题 " + code);
        published.addProperty("updateType", "0");
        server.state.getAsJsonArray("versions").add(published);
    }

    /** Logs in through LoginActivity (the stored session), then starts HomeActivity. */
    private HomeActivity startHome() {
        Session.login(0);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static Dialog updateDialog() {
        // Scans every dialog shown so far and returns the first one still showing that holds the
        // release-note view. It returns null when none qualifies, which the no-update test relies
        // on.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.dialog_promote2) != null) {
                return d;
            }
        }
        return null;
    }

    /** Waits for the update dialog, checks its release note and taps "update": the progress dialog shows. */
    private ProgressDialog tapUpdate(String releaseNote) {
        Wait.until(() -> updateDialog() != null);
        Dialog dialog = updateDialog();
        assertEquals(releaseNote, ((TextView) dialog.findViewById(R.id.dialog_promote2)).getText().toString());
        dialog.findViewById(R.id.ok).performClick();
        // Right after the tap, the progress dialog is taken to be the latest dialog; the cast
        // fails if something else showed last.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Its maximum is the file's byte count, so progress is counted in bytes.
        assertEquals(file.length, progress.getMax());
        return progress;
    }

    private static Intent waitForInstall(HomeActivity home) {
        final Intent[] install = new Intent[1];
        Wait.until(() -> {
            // Each poll consumes one started intent; intents that are not VIEW are dropped, and
            // only a VIEW intent is kept.
            Intent next = shadowOf(home).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                install[0] = next;
            }
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        return install[0];
    }

    /** The listener's events as UpdateAgentUtils logs them, e.g. "START_DOWNLOAD" or "DOWNLOAD_PROGRESS 4096". */
    private static List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UpdateAgentUtils1")) {
            // The JSON starts at the first '{' of the log message; only progress events get their
            // downloaded size appended.
            org.json.JSONObject e = new org.json.JSONObject(item.msg.substring(item.msg.indexOf('{')));
            events.add(e.getString("event") + (e.getString("event").equals("DOWNLOAD_PROGRESS")
                    ? " " + e.getLong("downloadfilesize") : ""));
        }
        return events;
    }

    @Test
    public void newerVersionDownloadsWithProgressAndInstalls() throws Exception {
        // The md5 of the real bytes, so the downloaded file passes the check.
        publish(2, StandInServer.md5(file));
        HomeActivity home = startHome();
        ProgressDialog progress = tapUpdate("修复了若干问题 2");
        Intent install = waitForInstall(home);
        File saved = new File(install.getData().getPath());
        assertEquals(new File(home.getExternalFilesDir(null), "1.2-KAR.apk"), saved);
        assertArrayEquals(file, Files.readAllBytes(saved.toPath()));
        List<String> events = events();
        // Expected order: NEED_UPDATE, START_DOWNLOAD, progress events whose last equals the full
        // length, then END_DOWNLOAD. A size above 4 therefore means at least two progress events.
        assertEquals("NEED_UPDATE", events.get(0));
        assertEquals("START_DOWNLOAD", events.get(1));
        assertEquals("DOWNLOAD_PROGRESS " + file.length, events.get(events.size() - 2));
        assertEquals("END_DOWNLOAD", events.get(events.size() - 1));
        assertTrue(events.size() > 4);
        Wait.until(() -> !progress.isShowing());
    }

    @Test
    public void noNewerVersionShowsNothing() {
        startHome();
        // With nothing published, the reply logged under UpdateAgentUtils3 carries returncode 0.
        Wait.until(() -> !ShadowLog.getLogsForTag("UpdateAgentUtils3").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("UpdateAgentUtils3").get(0).msg.contains("\"returncode\":0"));
        // Runs posted main-thread work first, so a dialog posted after the reply would already be
        // showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(updateDialog());
    }

    @Test
    public void corruptedFileIsRefusedNotInstalledAndDownloadedAgainOnTheNextStart() throws Exception {
        byte[] intended = file.clone();
        // Flipping one bit in a copy gives an md5 that the served file cannot match.
        intended[100] ^= 1;
        publish(3, StandInServer.md5(intended));
        for (int start = 0; start < 2; start++) {
            ShadowLog.clear();
            // The second pass builds a new HomeActivity on the session kept from the first login.
            HomeActivity home = start == 0 ? startHome() : Robolectric.buildActivity(HomeActivity.class).setup().get();
            tapUpdate("修复了若干问题 3");
            Wait.until(() -> !ShadowLog.getLogsForTag("UpdateAgentUtils2").isEmpty());
            assertTrue(ShadowLog.getLogsForTag("UpdateAgentUtils2").get(0).msg.contains("\"errorcode\":3005"));
            shadowOf(Looper.getMainLooper()).idle();
            // START_DOWNLOAD on the second pass, rather than a resume, shows that the rejected
            // file was not reused.
            assertEquals("START_DOWNLOAD", events().get(1));
            assertFalse(events().contains("END_DOWNLOAD"));
            // Drains every started intent; none of them may be an install view.
            for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
                assertFalse(Intent.ACTION_VIEW.equals(i.getAction()));
            }
        }
    }

    @Test
    public void aStoppedDownloadNoLongerWatchesTheNetwork() throws Exception {
        byte[] intended = file.clone();
        intended[7] ^= 1;
        publish(5, StandInServer.md5(intended));
        startHome();
        // Presses the progress dialog's positive button right after the update tap.
        tapUpdate("修复了若干问题 5").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the download has stopped one way or another: an error logged under
        // UpdateAgentUtils2, or a logged PAUSE_DOWNLOAD event.
        Wait.until(() -> !ShadowLog.getLogsForTag("UpdateAgentUtils2").isEmpty()
                || ShadowLog.getLogsForTag("UpdateAgentUtils1").stream().anyMatch(i -> i.msg.contains("PAUSE_DOWNLOAD")));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Drops the active network and broadcasts the change. After idling delivers it, no
        // UpdateAgentUtils line may start with OnNetWorkChangeListener.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UpdateAgentUtils")) {
            assertFalse(item.msg.startsWith("OnNetWorkChangeListener"));
        }
    }

    @Test
    public void fullSizeCorruptedFileIsDeletedNotInstalled() throws Exception {
        publish(6, StandInServer.md5(file));
        // The same name the download would use, so a file of full length is already in place when
        // the check runs.
        File saved = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "1.6-KAR.apk");
        byte[] corrupted = file.clone();
        corrupted[9] ^= 1;
        // Full length but one flipped byte, while the published md5 is that of the true file.
        Files.write(saved.toPath(), corrupted);
        startHome();
        tapUpdate("修复了若干问题 6");
        Wait.until(() -> !ShadowLog.getLogsForTag("UpdateAgentUtils2").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("UpdateAgentUtils2").get(0).msg.contains("\"errorcode\":3005"));
        // The bad file must neither be reported as already downloaded nor be left on disk.
        assertFalse(events().contains("ALREADY_DOWNLOAD") || saved.exists());
    }

    /** The library alone: a task without info ends with 3003, then of two quick starts the second is refused. */
    @Test
    public void downloadTasksRunOneAtATime() throws Exception {
        // The test thread reads this list while waiting, so it is a concurrent list.
        List<String> said = new CopyOnWriteArrayList<>();
        UniOTAManager manager = new UniOTAManager();
        manager.setListener(new UniOTAManagerListener() {
            @Override
            public void onEvent(UniOTAEvent.Event type, UniOTAEvent event) {
                said.add(type.name());
            }

            @Override
            public void onError(UniOTAError error) {
                said.add(error.toJsonString());
            }

            @Override
            public void onResult(UniOTAResult result) {
            }
        });
        manager.startDownloadTask(null);
        Wait.until(() -> !said.isEmpty());
        assertTrue(said.get(0).contains("\"errorcode\":3003"));
        DownLoadTaskInfo task = new DownLoadTaskInfo();
        task.setFileDownloadUrl("http://ota.example/ota/kar-update.bin");
        task.setSaveFilePath(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath());
        task.setSavefileName("once.apk");
        task.setFileSize(file.length);
        task.setMd5(StandInServer.md5(file));
        // Two starts back to back with the same task: exactly one 3001 error and one
        // START_DOWNLOAD are expected, and the file ends up written once in full.
        manager.startDownloadTask(task);
        manager.startDownloadTask(task);
        Wait.until(() -> said.contains("END_DOWNLOAD"));
        assertEquals(1, said.stream().filter(e -> e.contains("\"errorcode\":3001")).count());
        assertEquals(1, said.stream().filter(e -> e.equals("START_DOWNLOAD")).count());
        assertArrayEquals(file, Files.readAllBytes(Paths.get(task.getSaveFilePath(), "once.apk")));
    }

    @Test
    public void partDownloadedFileResumesWithRange() throws Exception {
        publish(4, StandInServer.md5(file));
        File part = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "1.4-KAR.apk");
        // The first 5000 bytes sit under the name the download will use, like an earlier partial
        // download.
        Files.write(part.toPath(), java.util.Arrays.copyOf(file, 5000));
        HomeActivity home = startHome();
        tapUpdate("修复了若干问题 4");
        assertArrayEquals(file, Files.readAllBytes(new File(waitForInstall(home).getData().getPath()).toPath()));
        List<String> events = events();
        assertEquals("RESUME_DOWNLOAD", events.get(1));
        // Index 2 is the first progress event; e.g. one full 4096-byte read on top of the part
        // gives 9096.
        long first = Long.parseLong(events.get(2).substring("DOWNLOAD_PROGRESS ".length()));
        assertTrue(first > 5000 && first <= 5000 + 4096); // the first read goes on from the part
    }
}
