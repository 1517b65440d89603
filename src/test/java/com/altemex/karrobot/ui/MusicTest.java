/*
 * Exercises story lists and playback under Robolectric across list pages, MusicActivity, the
 * posted notification and MusicPlayService, all against StandInServer's media state. setUp gives
 * every story file the server lists a MediaInfo so the MediaPlayer shadow can prepare it. It also
 * creates the service directly and registers its binder, so an app bindService call for
 * MusicPlayService reaches the instance whose fields the tests read. Helpers build a play-list
 * intent, poll until a track has started afresh at an index, and read the shown title, the
 * notification text and the play-button icon. Each test logs in with Session.login first.
 */
package com.altemex.karrobot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.Session;
import com.altemex.karrobot.Wait;
import com.altemex.unikar.karlibrary.model.MusicPlayData;
import com.altemex.unikar.karlibrary.service.MusicPlayService;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * Base URL of the served audio; a story's file name is appended, so file story2.wav is
     * registered as AUDIO + "story2.wav".
     */
    private static final String AUDIO = "http://api.example/media/audio/";
    private Application app;
    private StandInServer server;
    private MusicPlayService service;

    @Before
    public void setUp() {
        server = StandInServer.get();
        app = RuntimeEnvironment.getApplication();
        // The MediaPlayer shadow plays each audio file the stand-in serves for ten minutes.
        for (JsonElement story : server.state.getAsJsonObject("media").getAsJsonArray("stories")) {
            // Keys must be the exact URL the player is given; the 10 is the preparation delay in
            // milliseconds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO + story.getAsJsonObject().get("file")
                    .getAsString()), new ShadowMediaPlayer.MediaInfo(600000, 10));
        }
        // The service is created but never started; the next call makes bindService for
        // MusicPlayService hand out this instance's binder.
        service = Robolectric.buildService(MusicPlayService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlayService.class), service.onBind(null));
    }

    /** Shows the page in a bare activity and waits for its list's answer. */
    private ListView show(Fragment page) {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow attaches the fragment synchronously, so its view exists when answered reads
        // it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return answered(page);
    }

    private static ListView answered(Fragment page) {
        TextView empty = (TextView) page.getView().findViewById(R.id.tv_story_empty);
        // Text appearing in the empty-state view is taken as the sign that the list request has
        // answered.
        Wait.until(() -> empty.getText().length() > 0);
        return (ListView) page.getView().findViewById(R.id.lv_story);
    }

    private static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((MusicPlayData) list.getAdapter().getItem(i)).getTitle()).append(' ');
        }
        // Titles are joined by single spaces and the trailing space is trimmed, so three items
        // give "a b c".
        return titles.toString().trim();
    }

    /**
     * Builds bare stories whose titles are "t" plus the id, so 2001 becomes "t2001", and opens
     * MusicActivity at the given index of that list.
     */
    private MusicActivity play(long[] ids, int index) {
        ArrayList<MusicPlayData> list = new ArrayList<>();
        for (long id : ids) {
            MusicPlayData story = new MusicPlayData();
            story.setId(id);
            story.setTitle("t" + id);
            list.add(story);
        }
        Intent intent = new Intent(app, MusicActivity.class).putExtra("list", list).putExtra("index", index);
        return Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
    }

    /** Runs action (if any), waits until the service has started the track at index anew; its title as shown. */
    private String plays(MusicActivity activity, int index, Runnable action) {
        // previousTime is sampled before the action so the wait ends only on a fresh start; with
        // no action the earlier value is taken as 0, so any nonzero previousTime counts.
        long before = action == null ? 0 : service.previousTime;
        if (action != null) {
            action.run();
        }
        Wait.until(() -> service.previousTime != before && service.isMusicPlay() && service.getPlay_index() == index);
        return ((TextView) activity.findViewById(R.id.tv_music_title)).getText().toString();
    }

    private static Runnable click(MusicActivity activity, int id) {
        return () -> activity.findViewById(id).performClick();
    }

    /** The story the posted notification names. */
    private String notified() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 11, and its custom contentView is inflated to read
        // the song name it shows.
        Notification notification = shadowOf(notifications).getNotification(11);
        return ((TextView) notification.contentView.apply(app, null).findViewById(R.id.tv_songName)).getText().toString();
    }

    private int playIcon(MusicActivity activity) {
        // getCreatedFromResId gives the resource the icon was loaded from, which is compared with
        // player_button_play or player_button_pause.
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_music_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void storyTappedOnTheRecommendPagePlaysInMusicActivity() {
        Session.login(0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Fragment recommend = null;
        // Keeps the last StoryRecommendFragment among home's fragments, or null if there is none.
        for (Fragment page : home.getSupportFragmentManager().getFragments()) {
            recommend = page instanceof StoryRecommendFragment ? page : recommend;
        }
        ListView list = answered(recommend);
        assertEquals("小兔子乖乖 三只小猪 龟兔赛跑", titles(list));
        // Position 1 is the second story in the shown order, the one expected to play below.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), intent.getComponent().getClassName());

        // The intent home started is not launched by Robolectric, so it is built into an activity
        // here.
        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
        assertEquals("三只小猪", plays(activity, 1, null));
        assertEquals("安妮", ((TextView) activity.findViewById(R.id.tv_music_artist)).getText().toString());
        // The service was given the audio URL of the second story.
        assertEquals(DataSource.toDataSource(AUDIO + "story2.wav"), shadowOf(service.mediaPlayer).getDataSource());
        assertEquals(R.drawable.player_button_pause, playIcon(activity));

        // Opened with isCP false and no list, the activity shows the service's current track and
        // the pause icon.
        intent = new Intent(app, MusicActivity.class).putExtra("isCP", false);
        MusicActivity again = Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
        assertEquals("三只小猪", ((TextView) again.findViewById(R.id.tv_music_title)).getText().toString());
        assertEquals(R.drawable.player_button_pause, playIcon(again));
    }

    @Test
    public void nextAndPreviousWrapAndTheNotificationNamesTheStoryAndItsControlsActOnThePlayer() {
        Session.login(0);
        // Starts at the last of three tracks: next wraps to index 0, and previous from 0 wraps
        // back to 2.
        MusicActivity activity = play(new long[]{2001, 2002, 2003}, 2);
        assertEquals("t2003", plays(activity, 2, null));
        assertEquals("t2003", notified());
        assertEquals("t2001", plays(activity, 0, click(activity, R.id.iv_music_next)));
        assertEquals("t2001", notified());
        assertEquals("t2003", plays(activity, 2, click(activity, R.id.iv_music_previous)));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The activity's play button pauses at once, yet the notification stays posted.
        activity.findViewById(R.id.iv_music_play).performClick();
        assertFalse(service.isMusicPlay());
        assertNotNull(shadowOf(notifications).getNotification(11));
        // The notification's pause action toggles between playing and paused; each toggle is
        // polled rather than asserted straight away.
        app.sendBroadcast(new Intent("pause_click_action"));
        Wait.until(service::isMusicPlay);
        assertEquals(R.drawable.player_button_pause, playIcon(activity));
        app.sendBroadcast(new Intent("pause_click_action"));
        Wait.until(() -> !service.isMusicPlay());
        assertEquals(R.drawable.player_button_play, playIcon(activity));

        assertEquals("t2001", plays(activity, 0, () -> app.sendBroadcast(new Intent("next_click_action"))));

        // The cancel action releases the player, leaving mediaPlayer null, and removes the
        // notification; the play button then starts track 0 again.
        app.sendBroadcast(new Intent("cancle_click_action"));
        Wait.until(() -> service.mediaPlayer == null);
        assertNull(shadowOf(notifications).getNotification(11));
        assertEquals(R.drawable.player_button_play, playIcon(activity));
        assertEquals("t2001", plays(activity, 0, click(activity, R.id.iv_music_play)));
    }

    @Test
    public void completionMovesOnOnlyMoreThanASecondAfterTheStart() throws Exception {
        Session.login(0);
        MusicActivity activity = play(new long[]{2001, 2002}, 1);
        plays(activity, 1, null);
        // A completion right after the start is ignored, so the index stays at 1.
        shadowOf(service.mediaPlayer).invokeCompletionListener();
        assertEquals(1, service.getPlay_index());
        // After more than a second has passed, completion moves on, and from the last index it
        // wraps to 0.
        Thread.sleep(1100);
        assertEquals("t2001", plays(activity, 0, () -> shadowOf(service.mediaPlayer).invokeCompletionListener()));
    }

    @Test
    public void anAnsweredCallPausesTheStoryUntilHangingUp() {
        Session.login(0);
        plays(play(new long[]{2001}, 0), 0, null);
        // The phone-state broadcast is delivered by idling the main looper before any call state
        // is set.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Ringing pauses the story, going off-hook and then idle resumes it, and both are checked
        // without waiting.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.isMusicPlay());
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.isMusicPlay());
    }

    /** The service used alone: no listener for a refused story, and previous before any track. */
    @Test
    public void theServiceWithoutAListenerOrAChosenTrack() {
        Session.login(0);
        ArrayList<MusicPlayData> list = new ArrayList<>();
        for (long id : new long[]{2001, 2002}) {
            MusicPlayData story = new MusicPlayData();
            story.setId(id);
            list.add(story);
        }
        // With no track chosen yet, previous on the two-item list goes to index 1, the last item.
        service.setMusicPlayDatas(list);
        service.playPrevious();
        Wait.until(() -> service.isMusicPlay() && service.getPlay_index() == 1);
        // Id 9999 is refused by the server; with no listener set the service must get through
        // that, and Wait.settled lets the pending work finish.
        service.playMusicId("9999", 0);
        Wait.settled();
    }

    @Test
    public void aRefusedMediaUrlIsShownAsAnError() {
        Session.login(0);
        MusicActivity activity = play(new long[]{9999}, 0);
        // The refusal arrives as a toast, the service stays stopped, and the play icon is shown.
        Wait.until(() -> "故事不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(service.isMusicPlay());
        assertEquals(R.drawable.player_button_play, playIcon(activity));
    }

    @Test
    public void searchFindsByTitleAndTheCollectionIsTheAccounts() {
        String account = Session.login(0);
        // Stores ids 2002 and 2004 as this account's collection on the server, so the collection
        // page lists exactly those two stories.
        server.state.getAsJsonObject("media").getAsJsonObject("collections")
                .add(account, StandInServer.GSON.toJsonTree(new int[]{2002, 2004}));
        assertEquals("三只小猪 丑小鸭", titles(show(new CollectionFragment())));

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.edit_search)).setText("兔");
        search.findViewById(R.id.btn_search).performClick();
        // The search results live in a fragment that SearchActivity's layout declares.
        ListView list = answered(search.getSupportFragmentManager().findFragmentById(R.id.fragment_search_result));
        assertEquals("小兔子乖乖 龟兔赛跑", titles(list));
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(search).getNextStartedActivity();
        // Tapping the second result passes index 1 together with the whole two-item result list.
        assertEquals(1, intent.getIntExtra("index", -1));
        assertEquals(2, ((ArrayList<?>) intent.getSerializableExtra("list")).size());
    }
}
