package com.altemex.karrobot.ui.tts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.ui.BaseActivity;
import com.altemex.unikar.karlibrary.model.CttsTaskInfo;
import com.altemex.unikar.karlibrary.network.CreateTaskCallback;
import com.altemex.unikar.karlibrary.network.KarTtsManager;
import com.altemex.unikar.karlibrary.network.ResourceTextCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 创建发音人界面：发音人已满时提示剩余个数；否则创建定制任务并展示需要朗读的句子。
 */
public class VoiceCreateActivity extends BaseActivity {

    public static final String EXTRA_KEY = "key";
    public static final String EXTRA_REMAIN_SIZE = "remain_size";
    //发音人已满
    public static final String KEY_OVER_PERSON = "bundle_to_over_person";
    //创建发音人
    public static final String KEY_CREATE_VOICE = "bundle_to_create_voice";

    private TextView mTvState;
    private TextView mTvContent;
    private KarTtsManager mTtsManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.activity_voice_create, null);
        RelativeLayout body = (RelativeLayout) findViewById(R.id.rl_body);
        body.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        setTitle(getString(R.string.ctts_create_title));
        mTvState = (TextView) findViewById(R.id.tv_voice_state);
        mTvContent = (TextView) findViewById(R.id.tv_voice_content);

        String key = getIntent().getStringExtra(EXTRA_KEY);
        if (KEY_OVER_PERSON.equals(key)) {
            mTvState.setText(R.string.ctts_over_person);
            mTvContent.setText(getString(R.string.ctts_remain_size, getIntent().getIntExtra(EXTRA_REMAIN_SIZE, 0)));
        } else if (KEY_CREATE_VOICE.equals(key)) {
            mTvState.setText(R.string.ctts_creating);
            mTtsManager = new KarTtsManager(getApplicationContext());
            mTtsManager.createTtsTask(mCreateTaskCallback);
        }
    }

    private CreateTaskCallback mCreateTaskCallback = new CreateTaskCallback() {
        @Override
        public void onResponse(int errorCode, String message, CttsTaskInfo taskInfo) {
            if (errorCode == 0) {
                //任务创建成功，获取朗读文本
                mTtsManager.queryResourceText(mResourceTextCallback);
            } else {
                showFailed(message);
            }
        }

        @Override
        public void onError(Exception e) {
            showFailed(null);
        }
    };

    private ResourceTextCallback mResourceTextCallback = new ResourceTextCallback() {
        @Override
        public void onResponse(int errorCode, String message, Map<String, String> resourceText) {
            if (errorCode == 0 && resourceText != null) {
                mTvState.setText(R.string.ctts_read_sentences);
                mTvContent.setText(sentences(resourceText));
            } else {
                showFailed(message);
            }
        }

        @Override
        public void onError(Exception e) {
            showFailed(null);
        }
    };

    /**
     * 按句子序号排序，每行一句："1. xxx"
     */
    private String sentences(Map<String, String> resourceText) {
        List<String> keys = new ArrayList<>(resourceText.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                //数字序号：位数少的在前
                return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
            }
        });
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(k).append(". ").append(resourceText.get(k));
        }
        return sb.toString();
    }

    private void showFailed(String message) {
        mTvState.setText(TextUtils.isEmpty(message) ? getString(R.string.ctts_request_failed) : message);
    }
}
