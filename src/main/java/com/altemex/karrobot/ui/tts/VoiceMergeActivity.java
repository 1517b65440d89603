/*
 * Shows one of four states chosen from the intent. A true EXTRA_IS_SUCCESS overrides EXTRA_STEP,
 * so success is shown whatever step was passed. The voice name comes from preferences, with the
 * mode code as a fallback when none is saved. Only the failed state shows a retry button, which
 * restarts synthesis for mModeCode and switches to the in-progress state once the server accepts.
 */
package com.altemex.karrobot.ui.tts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.ui.BaseActivity;
import com.altemex.karrobot.util.Toaster;
import com.altemex.unikar.karlibrary.network.CommonCallback;
import com.altemex.unikar.karlibrary.network.KarTtsManager;
import com.altemex.unikar.karlibrary.util.SharedPreferencesUtils;

/**
 * 发音人合成状态界面：合成中、合成成功、合成失败（可重新合成）、系统异常。
 */
public class VoiceMergeActivity extends BaseActivity {

    public static final String EXTRA_STEP = "step";
    public static final String EXTRA_MODE_CODE = "modeCode";
    public static final String EXTRA_IS_SUCCESS = "is_success";
    //合成中
    public static final String STEP_ONE = "step_one";
    //合成成功
    public static final String STEP_TWO = "step_two";
    //合成失败
    public static final String STEP_FAILED = "merge_failed";
    //系统异常
    public static final String STEP_SYSTEM_ERROR = "system_error";

    private TextView mTvStep;
    private Button mBtnRetry;
    private String mModeCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.activity_voice_merge, null);
        RelativeLayout body = (RelativeLayout) findViewById(R.id.rl_body);
        body.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        setTitle(getString(R.string.ctts_merge_title));
        mTvStep = (TextView) findViewById(R.id.tv_merge_step);
        mBtnRetry = (Button) findViewById(R.id.btn_merge_retry);

        // Used both for the retry request and as the displayed name when no saved name exists.
        mModeCode = getIntent().getStringExtra(EXTRA_MODE_CODE);
        //列表界面跳转前保存了发音人名称
        String name = SharedPreferencesUtils.getTTSName(this);
        ((TextView) findViewById(R.id.tv_merge_code)).setText(
                getString(R.string.ctts_voice_name, TextUtils.isEmpty(name) ? mModeCode : name));

        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryMerge();
            }
        });
        boolean isSuccess = getIntent().getBooleanExtra(EXTRA_IS_SUCCESS, false);
        showStep(isSuccess ? STEP_TWO : getIntent().getStringExtra(EXTRA_STEP));
    }

    /**
     * Retry is hidden first so that only the failed step shows it; a null or unknown step falls
     * through to the system-error text.
     */
    private void showStep(String step) {
        mBtnRetry.setVisibility(View.GONE);
        if (STEP_ONE.equals(step)) {
            mTvStep.setText(R.string.ctts_merge_ing);
        } else if (STEP_TWO.equals(step)) {
            mTvStep.setText(R.string.ctts_merge_done);
        } else if (STEP_FAILED.equals(step)) {
            mTvStep.setText(R.string.ctts_merge_failed);
            mBtnRetry.setVisibility(View.VISIBLE);
        } else {
            mTvStep.setText(R.string.ctts_merge_system_error);
        }
    }

    /**
     * 重新开始合成任务，成功后显示合成中
     */
    private void retryMerge() {
        // Disabled so only one restart request runs at a time; both the answer path and the error
        // path enable it again.
        mBtnRetry.setEnabled(false);
        // The second argument is true here, while VoiceCreateActivity passes false.
        new KarTtsManager(getApplicationContext()).startTtsTask(mModeCode, true, new CommonCallback() {
            @Override
            public void onResponse(int errorCode, String message) {
                mBtnRetry.setEnabled(true);
                if (errorCode == 0) {
                    showStep(STEP_ONE);
                } else {
                    // A refusal keeps the failed step and its retry button and only shows the
                    // message.
                    Toaster.showShortToast(VoiceMergeActivity.this,
                            TextUtils.isEmpty(message) ? getString(R.string.ctts_request_failed) : message);
                }
            }

            @Override
            public void onError(Exception e) {
                mBtnRetry.setEnabled(true);
                Toaster.showShortToast(VoiceMergeActivity.this, getString(R.string.ctts_request_failed));
            }
        });
    }
}
