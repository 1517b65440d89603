package com.altemex.karrobot.ui;

import com.altemex.unikar.karlibrary.okhttp.HttpUtils;
import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;

/**
 * The recommended stories, page 1 of the story pager in StoryHomeFragment.
 */
public class StoryRecommendFragment extends StoryListFragment {

    @Override
    protected void load(OkHttpUtils.OkCallBack callBack) {
        HttpUtils.getStories("recommend", getActivity(), TAG, callBack);
    }
}
