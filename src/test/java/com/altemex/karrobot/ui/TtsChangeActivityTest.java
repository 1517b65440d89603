/*
 * Drives TtsChangeActivity and VoiceCreateActivity against StandInServer for one RobotOwner
 * account that setUp creates and logs in. open() builds a fresh TtsChangeActivity on voice 1, and
 * started() waits for the next activity it launches. Server answers arrive asynchronously, so most
 * checks wait through Wait.until. The tests cover listing, deleting and choosing voices, both
 * branches of the create entry, and the server-side task count when the create screen is left.
 */
package com.altemex.karrobot.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.RobotOwner;
import com.altemex.karrobot.Session;
import com.altemex.karrobot.Wait;
import com.altemex.karrobot.ui.tts.VoiceCreateActivity;
import com.altemex.unikar.karlibrary.model.PronunciationPersonInfo;
import com.altemex.unikar.karlibrary.util.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TtsChangeActivityTest {
    private Application app;
    private RobotOwner owner;

    /** A fresh account with a robot, logged in. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        owner = new RobotOwner(app);
        Session.login("1366" + owner.account, "secret6");
        // Drops activities launched during login, so started() sees only the ones a test causes.
        shadowOf(app).clearNextStartedActivities();
        owner.store(app);
    }

    private TtsChangeActivity open() {
        // The stored TTS id and the intent extra both name voice 1. Each call builds a new
        // activity, so a list that must reflect server changes needs another open().
        SharedPreferencesUtils.setTTSId(app, "1");
        Intent intent = new Intent(app, TtsChangeActivity.class).putExtra("ttsPronouncePersonId", 1);
        return Robolectric.buildActivity(TtsChangeActivity.class, intent).setup().get();
    }

    private static Intent started(Activity activity) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes what it returns, so the one-element array carries the
        // found intent out of the lambda.
        Wait.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void listShownCustomVoiceDeletedAndFemaleSetOnTheRobot() {
        owner.addVoice("1201", 2);
        owner.addVoice("1202", 1);
        TtsChangeActivity activity = open();
        ListView list = activity.findViewById(R.id.lvTtsModelList);
        // Waiting on the child count as well makes sure the rows are laid out before getChildAt
        // reads them.
        Wait.until(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        View merging = list.getChildAt(1).findViewById(R.id.tv_merge_status);
        assertEquals(View.VISIBLE, merging.getVisibility());
        // the status query 20 s later finds the merge done
        Wait.until(() -> merging.getVisibility() == View.GONE);

        // Calls the long-click listener directly on row 0, which opens the popup whose delete
        // entry is tapped next.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_delete).performClick();
        Wait.until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getCount() == 1);
        // The surviving row is 1202, so the deleted row 0 held 1201.
        assertEquals("1202", ((PronunciationPersonInfo) list.getAdapter().getItem(0)).getModeCode());

        activity.findViewById(R.id.rb_girl).performClick();
        activity.findViewById(R.id.text_right).performClick();
        Wait.until(activity::isFinishing);
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("ttsPronouncePersonId", 0));
        // The owner's device record holds the same id 2, so the choice reached the server and not
        // only the result intent.
        assertEquals(2, owner.device.get("ttsPronouncePersonId").getAsInt());
    }

    @Test
    public void createEntryWithVoicesLeftAndWithNoneLeft() {
        TtsChangeActivity activity = open();
        activity.findViewById(R.id.ll_tts_tag).performClick();
        Intent create = started(activity);
        assertEquals(VoiceCreateActivity.KEY_CREATE_VOICE, create.getStringExtra(VoiceCreateActivity.EXTRA_KEY));
        TextView content = Robolectric.buildActivity(VoiceCreateActivity.class, create).setup().get()
                .findViewById(R.id.tv_voice_content);
        Wait.until(() -> content.getText().toString().startsWith("1. 小兔子乖乖"));

        // two more fill the three allowed
        owner.addVoice("1301", 2);
        owner.addVoice("1302", 3);
        // A new activity is opened so that its count of existing voices includes the two just
        // added.
        activity = open();
        activity.findViewById(R.id.ll_tts_tag).performClick();
        Intent over = started(activity);
        assertEquals(VoiceCreateActivity.KEY_OVER_PERSON, over.getStringExtra(VoiceCreateActivity.EXTRA_KEY));
        assertEquals(0, over.getIntExtra(VoiceCreateActivity.EXTRA_REMAIN_SIZE, -1));
    }

    @Test
    public void leavingTheCreateScreenBeforeTheFirstUploadLeavesNoTask() {
        ActivityController<VoiceCreateActivity> create = Robolectric.buildActivity(VoiceCreateActivity.class,
                new Intent(app, VoiceCreateActivity.class).putExtra(VoiceCreateActivity.EXTRA_KEY,
                        VoiceCreateActivity.KEY_CREATE_VOICE)).setup();
        // Once the record button is visible, one entry for this account is expected on the server.
        Wait.until(() -> create.get().findViewById(R.id.btn_voice_record).getVisibility() == View.VISIBLE);
        assertEquals(1, tasks());
        create.pause().stop().destroy();
        Wait.until(() -> tasks() == 0);
    }

    /** The owner's tasks and voices on the server. */
    private long tasks() {
        // Counts entries of state.tts.voices whose account field equals the owner's; a missing
        // object or array throws instead of counting zero.
        return StandInServer.get().state.getAsJsonObject("tts").getAsJsonArray("voices").asList().stream()
                .filter(v -> v.getAsJsonObject().get("account").getAsString().equals(owner.account)).count();
    }
}
