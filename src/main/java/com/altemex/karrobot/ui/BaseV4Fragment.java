package com.altemex.karrobot.ui;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the support-library fragments, those shown in the story pager. Subclasses handle the
 * clicks of the views they register with setOnClickListener(this) in onClick.
 */
public class BaseV4Fragment extends Fragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }
}
