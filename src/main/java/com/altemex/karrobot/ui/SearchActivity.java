package com.altemex.karrobot.ui;

import android.os.Bundle;

import com.altemex.hazhirobot.R;

/**
 * Story search, opened from the search icon of StoryHomeFragment. For now only its title.
 */
public class SearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.search_story));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }
}
