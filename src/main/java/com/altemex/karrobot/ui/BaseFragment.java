package com.altemex.karrobot.ui;

import android.app.Fragment;
import android.view.View;

/**
 * Base of the fragments that screens show with getFragmentManager(). Subclasses handle the clicks
 * of the views they register with setOnClickListener(this) in onClick.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }
}
