package com.altemex.karrobot.ui;

import com.altemex.unikar.karlibrary.okhttp.HttpUtils;
import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;

/**
 * The account's collected stories, page 2 of the story pager in StoryHomeFragment.
 */
public class CollectionFragment extends StoryListFragment {

    @Override
    protected void load(OkHttpUtils.OkCallBack callBack) {
        HttpUtils.getStories("collection", getActivity(), TAG, callBack);
    }
}
