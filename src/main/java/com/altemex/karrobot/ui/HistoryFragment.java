package com.altemex.karrobot.ui;

import com.altemex.unikar.karlibrary.okhttp.HttpUtils;
import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;

/**
 * The stories the account played, latest first, page 3 of the story pager in StoryHomeFragment.
 */
public class HistoryFragment extends StoryListFragment {

    @Override
    protected void load(OkHttpUtils.OkCallBack callBack) {
        HttpUtils.getStories("history", getActivity(), TAG, callBack);
    }
}
