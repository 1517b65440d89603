package com.altemex.karrobot.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altemex.hazhirobot.R;

/**
 * The stories played lately, page 3 of the story pager in StoryHomeFragment. For now only its name.
 */
public class HistoryFragment extends BaseV4Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.layout_text_page, container, false);
        view.setText(R.string.story_history);
        return view;
    }
}
