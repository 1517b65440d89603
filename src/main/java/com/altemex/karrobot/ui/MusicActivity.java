package com.altemex.karrobot.ui;

import android.os.Bundle;

import com.altemex.hazhirobot.R;

/**
 * The player screen, opened from StoryHomeFragment (extra "isCP" false) and from the notification of
 * MusicPlayService, which names this class. For now only its title.
 */
public class MusicActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.music_playing));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }
}
