/*
 * Takes one of two paths, chosen by the EXTRA_KEY extra. For KEY_OVER_PERSON it only fills in
 * text. For KEY_CREATE_VOICE it runs a chain of callbacks: creating the task stores mModeCode,
 * fetching the text fills mSentences and the ordered mNums, and then each button press records or
 * uploads the sentence at mIndex. mIndex moves forward only on a successful upload, and after the
 * last one startTtsTask runs. A failed request shows the server's message, or a general failure
 * text when the message is empty.
 */
package com.altemex.karrobot.ui.tts;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altemex.hazhirobot.R;
import com.altemex.karrobot.ui.BaseActivity;
import com.altemex.karrobot.util.Toaster;
import com.altemex.karrobot.util.Utils;
import com.altemex.unikar.karlibrary.model.CttsTaskInfo;
import com.altemex.unikar.karlibrary.network.CommonCallback;
import com.altemex.unikar.karlibrary.network.CreateTaskCallback;
import com.altemex.unikar.karlibrary.network.KarTtsManager;
import com.altemex.unikar.karlibrary.network.ResourceTextCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 创建发音人界面：发音人已满时提示剩余个数；否则创建定制任务，逐句录音并上传，全部上传后开始合成并关闭。
 * 第一句上传之前离开界面会取消创建的任务。
 */
public class VoiceCreateActivity extends BaseActivity {

    /**
     * EXTRA_REMAIN_SIZE is read only on the over-person path and defaults to 0 when absent.
     */
    public static final String EXTRA_KEY = "key";
    public static final String EXTRA_REMAIN_SIZE = "remain_size";
    //发音人已满
    public static final String KEY_OVER_PERSON = "bundle_to_over_person";
    //创建发音人
    public static final String KEY_CREATE_VOICE = "bundle_to_create_voice";

    private static final String TAG = "VoiceCreateActivity";
    /**
     * Used both for the minimum buffer size and for the recorder itself, so the two always agree.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * Matched in onRequestPermissionsResult to start recording once the microphone is granted.
     */
    private static final int REQUEST_RECORD_AUDIO = 1;

    private TextView mTvState;
    private TextView mTvContent;
    private Button mBtnRecord;
    private KarTtsManager mTtsManager;
    private String mModeCode;
    /**
     * Sentence text keyed by its number string, as returned by queryResourceText.
     */
    private Map<String, String> mSentences;
    //按序号排好的句子序号
    private List<String> mNums;
    //当前句子的下标，大于0表示已有句子上传
    private int mIndex;
    private AudioRecord mAudioRecord;
    private Thread mRecordThread;
    /**
     * Volatile because the main thread clears it in stopRecord while the record thread loops on
     * it.
     */
    private volatile boolean mRecording;
    /**
     * The name holds the mode code and the sentence number, so re-recording the same sentence
     * writes to the same file, which FileOutputStream truncates on open.
     */
    private File mRecordFile;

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
        mBtnRecord = (Button) findViewById(R.id.btn_voice_record);
        // One button does three jobs: while recording it stops and uploads; otherwise it starts
        // recording if the microphone is granted, or asks for permission, and
        // onRequestPermissionsResult starts recording on a grant.
        mBtnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecording) {
                    stopRecord();
                    upload();
                } else if (Utils.selfPermissionGranted(VoiceCreateActivity.this, Manifest.permission.RECORD_AUDIO)) {
                    startRecord();
                } else {
                    ActivityCompat.requestPermissions(VoiceCreateActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
                }
            }
        });

        // A missing or unknown key leaves the layout as inflated and creates no task.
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
                mModeCode = taskInfo.getModeCode();
                // By the time this answer arrives the task exists on the server, but onDestroy saw
                // a null mModeCode and could not cancel it, so a closed screen cancels it here.
                if (isDestroyed()) {
                    //界面已关闭，不留下任务
                    cancelTask();
                    return;
                }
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
            // A null map counts as failure. The record button is shown only here, so recording
            // always has mNums and mSentences to work from.
            if (errorCode == 0 && resourceText != null) {
                mTvState.setText(R.string.ctts_read_sentences);
                mSentences = resourceText;
                mNums = sortedNums(resourceText);
                showSentence();
                mBtnRecord.setVisibility(View.VISIBLE);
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
     * 句子序号按数字排序
     */
    private List<String> sortedNums(Map<String, String> resourceText) {
        // Example: the keys "10", "2" and "1" sort to "1", "2", "10", where plain string order
        // would give "1", "10", "2"; numbers of equal length compare as strings.
        List<String> keys = new ArrayList<>(resourceText.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                //数字序号：位数少的在前
                return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
            }
        });
        return keys;
    }

    /**
     * 显示当前要朗读的一句："1. xxx"
     */
    private void showSentence() {
        // mIndex is always below mNums.size() here, because the upload callback checks it after
        // incrementing. This also re-enables the button that upload disabled.
        String num = mNums.get(mIndex);
        mTvContent.setText(num + ". " + mSentences.get(num));
        mBtnRecord.setText(R.string.ctts_record);
        mBtnRecord.setEnabled(true);
    }

    /**
     * 录音：16kHz、单声道、16位PCM，写入缓存目录下的文件
     */
    private void startRecord() {
        // The same size serves as the read buffer on the record thread.
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        mRecordFile = new File(getCacheDir(), "ctts_" + mModeCode + "_" + mNums.get(mIndex) + ".pcm");
        mAudioRecord.startRecording();
        mRecording = true;
        // The thread reads until mRecording turns false and writes only the bytes each read
        // returned; a read of 0 or a negative code writes nothing. Try-with-resources closes the
        // file when the loop ends.
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                try (FileOutputStream out = new FileOutputStream(mRecordFile)) {
                    while (mRecording) {
                        int size = mAudioRecord.read(buffer, 0, buffer.length);
                        if (size > 0) {
                            out.write(buffer, 0, size);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "record failed", e);
                }
            }
        });
        mRecordThread.start();
        mBtnRecord.setText(R.string.ctts_record_stop);
    }

    /**
     * 停止录音，等录音线程写完文件
     */
    private void stopRecord() {
        // Clearing the flag ends the loop, and join waits for the file to be written and closed
        // before upload hands over its path and before the recorder is stopped beneath a pending
        // read.
        mRecording = false;
        try {
            mRecordThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "stopRecord", e);
        }
        mAudioRecord.stop();
        mAudioRecord.release();
        mAudioRecord = null;
    }

    /**
     * 上传当前句子的录音
     */
    private void upload() {
        // Disabled so nothing new starts before the answer; showSentence enables it again on
        // success or failure.
        mBtnRecord.setEnabled(false);
        mTtsManager.uploadAudioResource(mModeCode, mRecordFile.getPath(), mNums.get(mIndex), mUploadCallback);
    }

    private CommonCallback mUploadCallback = new CommonCallback() {
        @Override
        public void onResponse(int errorCode, String message) {
            // mIndex grows only on success, so a failed upload keeps the same sentence. Example:
            // with 3 sentences, the third success makes mIndex 3, which equals the size, so
            // synthesis starts instead.
            if (errorCode != 0) {
                //上传失败，保留这一句重新录音
                uploadFailed(message);
            } else if (++mIndex < mNums.size()) {
                showSentence();
            } else {
                //全部上传，开始合成
                mTtsManager.startTtsTask(mModeCode, false, mStartCallback);
            }
        }

        @Override
        public void onError(Exception e) {
            uploadFailed(null);
        }
    };

    private CommonCallback mStartCallback = new CommonCallback() {
        @Override
        public void onResponse(int errorCode, String message) {
            // The screen closes only when the start is accepted; otherwise it stays and shows the
            // failure text.
            if (errorCode == 0) {
                finish();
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
     * Shows the message, then calls showSentence for the same mIndex, which re-enables the button
     * to record that sentence again.
     */
    private void uploadFailed(String message) {
        Toaster.showShortToast(this, TextUtils.isEmpty(message) ? getString(R.string.ctts_request_failed) : message);
        showSentence();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecord();
            } else {
                Toaster.showShortToast(this, R.string.ctts_record_permission);
            }
        }
    }

    /**
     * 取消创建的任务，结果无需处理
     */
    private void cancelTask() {
        // The answer is only logged.
        mTtsManager.cancelTtsTask(mModeCode, new CommonCallback() {
            @Override
            public void onResponse(int errorCode, String message) {
                Log.d(TAG, "cancelTtsTask: " + errorCode + " " + message);
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "cancelTtsTask", e);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopRecord joins the record thread, so the file is closed and the microphone released
        // before the screen goes.
        if (mRecording) {
            stopRecord();
        }
        //第一句上传之前离开，取消任务
        if (mModeCode != null && mIndex == 0) {
            cancelTask();
        }
    }

    private void showFailed(String message) {
        mTvState.setText(TextUtils.isEmpty(message) ? getString(R.string.ctts_request_failed) : message);
    }
}
