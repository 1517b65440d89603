/*
 * Shows whatever the subclass's load fetches, writing each answer into the stories list that the
 * adapter reads directly. The same answer also sets the empty view's text, so an empty list still
 * shows either the normal empty message or why the request failed. Requests carry the tag TAG, and
 * onDestroyView cancels them by that tag. reload relies on onCreateView having run, because the
 * callback writes into tv_empty and adapter.
 */
package com.altemex.karrobot.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.model.StoryListBean;
import com.altemex.karrobot.util.JsonParseUtil;
import com.altemex.unikar.karlibrary.model.MusicPlayData;
import com.altemex.unikar.karlibrary.okhttp.OkHttpUtils;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A list of stories from one server call, made by load each time the page resumes (and by reload).
 * Tapping a story opens MusicActivity with the list ("list") and the story's index ("index").
 */
public abstract class StoryListFragment extends BaseV4Fragment implements AdapterView.OnItemClickListener {
    /**
     * Taken from the runtime subclass, so requests made by different subclasses carry different
     * tags for cancelTag.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * Cleared and refilled in place rather than replaced, because the adapter was built over this
     * very list object.
     */
    private final ArrayList<MusicPlayData> stories = new ArrayList<>();
    private ArrayAdapter<MusicPlayData> adapter;
    private TextView tv_empty;

    /**
     * Asks the server for the stories, answering to callBack with the tag TAG.
     */
    protected abstract void load(OkHttpUtils.OkCallBack callBack);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_story_list, container, false);
        ListView lv_story = (ListView) view.findViewById(R.id.lv_story);
        tv_empty = (TextView) view.findViewById(R.id.tv_story_empty);
        lv_story.setEmptyView(tv_empty);
        // Because the adapter wraps stories, notifyDataSetChanged alone makes it show what
        // onResponse put there; getView reuses convertView when one is given and fills title and
        // artist from the item at that position.
        adapter = new ArrayAdapter<MusicPlayData>(inflater.getContext(), R.layout.item_story, stories) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_story, parent, false);
                ((TextView) row.findViewById(R.id.tv_story_title)).setText(getItem(position).getTitle());
                ((TextView) row.findViewById(R.id.tv_story_artist)).setText(getItem(position).getArtist());
                return row;
            }
        };
        lv_story.setAdapter(adapter);
        lv_story.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    public void reload() {
        load(okCallBack);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels requests tagged TAG, since their callback writes into views this fragment is
        // releasing.
        OkHttpUtils.getInstance().cancelTag(TAG);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), MusicActivity.class);
        // A new ArrayList holds the stories as they are at tap time, apart from the list that a
        // later load clears.
        intent.putExtra("list", new ArrayList<>(stories));
        intent.putExtra("index", position);
        startActivity(intent);
        // Called right after startActivity so the slide animation applies to that transition.
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {
        }

        @Override
        public void onAfter(Object tag) {
        }

        @Override
        public void onResponse(Object response, Object tag) {
            StoryListBean bean = JsonParseUtil.json2Object(response.toString(), StoryListBean.class);
            // The list is cleared before the answer is checked, so a refused or unparsed answer
            // leaves the list empty and the empty view shows the reason.
            stories.clear();
            // Success needs all three: a parsed bean, the return code "0000" and a non-null
            // result. Otherwise the server's message is shown when it has one, else the general
            // request-failure text.
            if (bean != null && "0000".equals(bean.getReturnCode()) && bean.getResult() != null) {
                stories.addAll(bean.getResult());
                tv_empty.setText(R.string.story_empty);
            } else {
                tv_empty.setText(bean != null && bean.getMessage() != null ? bean.getMessage()
                        : getString(R.string.screen_request_fail));
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            // A network error leaves the list as it was and only changes the empty text, which is
            // seen only while the list has no items.
            tv_empty.setText(R.string.screen_request_fail);
        }
    };
}
