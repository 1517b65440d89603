package com.altemex.karrobot.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.altemex.hazhirobot.R;
import com.altemex.unikar.karlibrary.okhttp.HttpUtils;
import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;

/**
 * Story search, opened from the search icon of StoryHomeFragment: the stories whose title holds the
 * typed words, listed by ResultFragment when the search button is tapped.
 */
public class SearchActivity extends BaseActivity {
    private EditText edit_search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_search, (RelativeLayout) findViewById(R.id.rl_body));
        setTitle(getString(R.string.search_story));
        edit_search = (EditText) findViewById(R.id.edit_search);
        findViewById(R.id.btn_search).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_search) {
            hideKeyboard();
            ((ResultFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_search_result)).reload();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }

    /**
     * The search result; nothing is asked while no words are typed.
     */
    public static class ResultFragment extends StoryListFragment {

        @Override
        protected void load(OkHttpUtils.OkCallBack callBack) {
            String keyword = ((SearchActivity) getActivity()).edit_search.getText().toString().trim();
            if (keyword.length() > 0) {
                HttpUtils.searchStories(keyword, getActivity(), TAG, callBack);
            }
        }
    }
}
