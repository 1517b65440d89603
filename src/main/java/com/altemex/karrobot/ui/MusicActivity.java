/*
 * Binds to MusicPlayService and drives it from three buttons, while the service reports back
 * through this activity as its listener. On connection it either loads the intent's list and
 * starts the chosen index or copies the service's current state. Two flags track the player:
 * playing follows the last play or pause, and prepared tells whether play can resume the current
 * track or must ask for it again through playAt. Track changes, cancellation and errors clear
 * prepared, and every button does nothing until the service is connected.
 */
package com.altemex.karrobot.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.util.Toaster;
import com.altemex.unikar.karlibrary.interf.MusicPlayListener;
import com.altemex.unikar.karlibrary.model.MusicPlayData;
import com.altemex.unikar.karlibrary.service.MusicPlayService;

import java.util.List;
import java.util.Locale;

/**
 * The player screen. Opened from a story list (extras "list", the stories, and "index", the one to
 * play) it hands the list to MusicPlayService and plays through it; opened with no list, from
 * StoryHomeFragment (extra "isCP" false) or from the service's notification, which names this class,
 * it shows the service's current track. As the service's listener it shows title, artist, progress,
 * the play state and errors.
 */
public class MusicActivity extends BaseActivity implements MusicPlayListener {
    /**
     * Null until the binding connects and again after a disconnect; onClick and onDestroy check
     * it.
     */
    private MusicPlayService service;
    private TextView tv_title, tv_artist, tv_time;
    private ProgressBar pb_music;
    private ImageView iv_play;
    private boolean playing;
    /**
     * The current track is prepared, so play resumes it; otherwise play asks for it again.
     */
    private boolean prepared;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((MusicPlayService.MusicBinder) binder).getService();
            service.setOnMusicPlayListener(MusicActivity.this);
            // The extra comes back as a Serializable and is cast without a check, hence the
            // suppression above.
            List<MusicPlayData> list = (List<MusicPlayData>) getIntent().getSerializableExtra("list");
            if (list != null) {
                service.setMusicPlayDatas(list);
                playAt(getIntent().getIntExtra("index", 0));
            } else {
                // With no list nothing is started; the screen only takes on the service's play
                // state and track.
                onMusicAction(service.isMusicPlay());
                showTrack();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_music, (RelativeLayout) findViewById(R.id.rl_body));
        setTitle(getString(R.string.music_playing));
        tv_title = (TextView) findViewById(R.id.tv_music_title);
        tv_artist = (TextView) findViewById(R.id.tv_music_artist);
        tv_time = (TextView) findViewById(R.id.tv_music_time);
        pb_music = (ProgressBar) findViewById(R.id.pb_music);
        iv_play = (ImageView) findViewById(R.id.iv_music_play);
        iv_play.setOnClickListener(this);
        findViewById(R.id.iv_music_next).setOnClickListener(this);
        findViewById(R.id.iv_music_previous).setOnClickListener(this);
        // Started as well as bound, so that the music goes on when this screen is left.
        Intent intent = new Intent(this, MusicPlayService.class);
        startService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before unbinding, since the started service goes on after this
        // screen and would otherwise keep calling into it.
        if (service != null) {
            service.setOnMusicPlayListener(null);
        }
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (service == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_music_play:
                // Three cases: pause while playing; resume when the track is prepared; otherwise
                // ask the service for its current index again, which does nothing if it has no
                // list or no index.
                if (playing) {
                    service.pause();
                    onMusicAction(false);
                } else if (prepared) {
                    service.play();
                    onMusicAction(true);
                } else if (service.getMusicPlayDatas() != null && service.getPlay_index() >= 0) {
                    playAt(service.getPlay_index());
                }
                break;
            case R.id.iv_music_next:
                service.playNext();
                break;
            case R.id.iv_music_previous:
                service.playPrevious();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }

    private void playAt(int index) {
        // The track is asked for by its id as a string, together with its index; the screen is
        // reset at once through onMusicPlayPosition.
        service.playMusicId(String.valueOf(service.getMusicPlayDatas().get(index).getId()), index);
        onMusicPlayPosition(index);
    }

    private void showTrack() {
        tv_title.setText(service.getTitle());
        tv_artist.setText(service.getArtist());
    }

    private static String time(int ms) {
        // Minutes are not wrapped at an hour: 3,725,000 ms gives 62:05.
        return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    @Override
    public void onProgress(int position, int duration) {
        // The maximum is set first, so a position beyond the previous maximum is not clamped.
        pb_music.setMax(duration);
        pb_music.setProgress(position);
        tv_time.setText(time(position) + "/" + time(duration));
    }

    @Override
    public void onMusicPlayPosition(int index) {
        // A new track is not prepared yet, so a play tap requests it again instead of resuming.
        prepared = false;
        showTrack();
        onProgress(0, 0);
    }

    @Override
    public void onMusicAction(boolean isPlaying) {
        playing = isPlaying;
        // prepared only turns true here, once playing has been reported; a pause leaves it set, so
        // play can resume.
        prepared |= isPlaying;
        iv_play.setImageResource(isPlaying ? R.drawable.player_button_pause : R.drawable.player_button_play);
    }

    @Override
    public void onMusicCancel() {
        onMusicAction(false);
        // Cleared after onMusicAction, because that method only ORs into prepared and cannot clear
        // it.
        prepared = false;
        onProgress(0, 0);
    }

    @Override
    public void onError(String message) {
        onMusicAction(false);
        prepared = false;
        Toaster.showShortToast(this, message);
    }
}
