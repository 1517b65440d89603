/*
 * Plays an in-memory PCM byte array through a streaming AudioTrack on a background thread. Each
 * state change is reported to a Handler as a STATE_MSG_ID message whose obj is the new state
 * number. Callers must run setDataSource and setAudioParam, then prepare, before play, pause or
 * stop do anything; release stops the thread and frees the track. The playback thread and the
 * control methods share mPlayOffset, so pause keeps the position and play resumes from it, while
 * after stop the next play starts at zero.
 */
package com.example.pcmcodedemo;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class MyAudioPlayer implements PlayComplete {
    private static final String TAG = "AudioPlayer";

    /**
     * Message what for every state change posted to mHandler; obj carries the new mMediaState
     * boxed as an Integer.
     */
    public static final int STATE_MSG_ID =0x10;

    private Handler mHandler = null;
    private AudioTrack mAudioTrack = null;
    private AudioParam mAudioParam;
    private boolean mBReady = false;
    private byte[] mData;
    private PlayAudioThread mPlayAudioThread;
    private PlayComplete mComplete;
    /**
     * Set by stopThread and read by the playback loop between writes; volatile so the other thread
     * sees the change.
     */
    private volatile boolean mThreadExitFlag = false;

    /**
     * Bytes handed to AudioTrack per write, set in createAudioTrack to twice the minimum buffer
     * size.
     */
    private int mPrimePlaySize = 0;
    /**
     * Next byte of mData to write; kept across a pause so a new thread resumes there, and reset to
     * 0 only by play from the stopped state.
     */
    private int mPlayOffset = 0;
    /** 播放状态：0 未初始化，1 已准备/停止，2 播放中，3 暂停中 */
    private int mMediaState = 0;

    public MyAudioPlayer(Handler mHandler) {
        this.mHandler = mHandler;
    }

    public MyAudioPlayer(Handler handler, AudioParam audioParam) {
        this.mHandler = handler;
        setAudioParam(audioParam);
    }

    /**
     * 设置播放完成监听器
     *
     * @param listener 播放完成监听器
     */
    public void setPlayCompleteListener(PlayComplete listener) {
        mComplete = listener;
    }

    /**
     * 设置数据参数
     *
     * @param audioParam
     */
    public void setAudioParam(AudioParam audioParam) {
        mAudioParam = audioParam;
    }

    /**
     * 设置数据源
     *
     * @param data 音频数据
     */
    public void setDataSource(byte[] data) {
        mData = data;
    }

    /**
     * 准备播放器资源
     *
     * @return true or false
     */
    public boolean prepare() {
        // Both the data and the format must be set first; an already prepared player returns true
        // without building a second track, so a new format needs release first.
        if (mData == null || mAudioParam == null) return false;

        if (mBReady) return true;

        try {
            createAudioTrack();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure mBReady stays false, so play, pause and stop keep returning false.
            return false;
        }

        mBReady = true;
        setMediaState(1);
        return true;
    }

    /**
     * 释放播放器资源
     *
     * @return true or false
     */
    public boolean release() {
        // stop waits for the playback thread to end before the track is freed.
        stop();

        releaseAudioTrack();

        mBReady = false;
        setMediaState(0);

        return true;
    }

    /**
     * 播放音乐
     *
     * @return true or false
     */
    public boolean play() {
        if (!mBReady) return false;

        // Only stopped (1) and paused (3) start a thread; while playing (2) the call changes
        // nothing but still returns true.
        switch (mMediaState) {
            case 1:
                mPlayOffset = 0;
                setMediaState(2);
                startThread();
                break;

            case 3:
                setMediaState(2);
                startThread();
                break;
        }
        return true;
    }

    /**
     * 暂停播放音乐
     *
     * @return true or false
     */
    public boolean pause() {
        if (!mBReady) return false;

        if (mMediaState == 2) {
            // The state becomes paused before the thread is stopped, so if the thread reaches the
            // data's end at the same moment, onPlayComplete sees 3 and leaves the player paused.
            setMediaState(3);
            stopThread();
        }
        return true;
    }

    /**
     * 停止播放音乐，从头开始
     *
     * @return true or false
     */
    public boolean stop() {
        if (!mBReady) return false;

        // Always reports state 1, even when nothing was playing; mPlayOffset is reset by the next
        // play, not here.
        setMediaState(1);
        stopThread();

        return true;
    }

    /**
     * Synchronized because both the caller's thread and the playback thread, through
     * onPlayComplete, change the state.
     */
    private synchronized void setMediaState(int state) {
        mMediaState = state;

        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(STATE_MSG_ID);
            msg.obj = mMediaState;
            msg.sendToTarget();
        }
    }

    /**
     * 创建音频播放器
     */
    private void createAudioTrack() throws Exception {
        // 获得构建对象的最小缓冲区大小
        int minBufSize = AudioTrack.getMinBufferSize(
                mAudioParam.mFrequency,
                mAudioParam.mChannel,
                mAudioParam.mSampBit);
        // Example: a minimum buffer of 3528 bytes gives 7056-byte writes; in stream mode each
        // write blocks until the track has taken the chunk, which paces the loop to playback
        // speed.
        mPrimePlaySize = minBufSize * 2;
        Log.d(TAG, "mPrimePlaySize = " + mPrimePlaySize);

        mAudioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                mAudioParam.mFrequency,
                mAudioParam.mChannel,
                mAudioParam.mSampBit,
                minBufSize,
                AudioTrack.MODE_STREAM);
    }

    /**
     * 释放音频播放器
     */
    private void releaseAudioTrack() {
        // Nulling the field lets a second release, or a release before prepare, skip these calls.
        if (null != mAudioTrack) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * 启动音频播放线程
     */
    private void startThread() {
        // At most one playback thread exists; the flag is cleared before start so the new thread
        // does not see the exit request left by the last stopThread.
        if (null == mPlayAudioThread) {
            mThreadExitFlag = false;
            mPlayAudioThread = new PlayAudioThread();
            mPlayAudioThread.start();
        }
    }

    /**
     * 停止音频播放线程
     */
    private void stopThread() {
        // Raises the exit flag, drops the reference and waits until the running thread has seen
        // the flag after its current write.
        Thread thread = mPlayAudioThread;
        if (null != thread) {
            mThreadExitFlag = true;
            mPlayAudioThread = null;
            try {
                // Joining from the playback thread itself would wait forever, so the wait is
                // skipped there.
                if (thread != Thread.currentThread()) {
                    thread.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPlayComplete() {
        // Runs on the playback thread when the data ends or a write throws; dropping the reference
        // lets the next play start a new thread.
        mPlayAudioThread = null;
        // A pause that raced the end keeps state 3; otherwise the player returns to stopped, so
        // the next play starts from offset 0.
        if(mMediaState != 3)
        {
            setMediaState(1);
        }
    }

    class PlayAudioThread extends Thread {

        @Override
        public void run() {
            Log.d(TAG, "********PlayAudioThread run*********" + mPlayOffset);
            // Without a track, as after release, the thread ends at once and calls no completion.
            if (null == mAudioTrack) return;

            if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                mAudioTrack.play();
            }
            while (!mThreadExitFlag) {
                try {
                    // Fixed-size chunks from the shared offset, the last one cut at the data's
                    // end, so a resumed thread continues where the last one stopped.
                    mAudioTrack.write(mData, mPlayOffset, Math.min(mPrimePlaySize, mData.length - mPlayOffset));
                    // Trace with 10000 bytes and 4000-byte chunks: writes of 4000 at 0, 4000 at
                    // 4000 and 2000 at 8000 leave the offset at 12000, which ends the loop below.
                    mPlayOffset += mPrimePlaySize;
                } catch (Exception e) {
                    e.printStackTrace();
                    onPlayComplete();
                    // The player's own handling runs first, so mMediaState is already updated when
                    // the listener runs.
                    mComplete.onPlayComplete();
                    break;
                }
                if (mPlayOffset >= mData.length) {
                    onPlayComplete();
                    mComplete.onPlayComplete();
                    break;
                }
            }
            Log.d(TAG, "********PlayAudioThread stop*********");
        }

    }
}
