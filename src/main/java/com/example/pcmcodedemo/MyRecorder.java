/*
 * Records microphone PCM on a background thread and feeds it in fixed-size blocks to a native word
 * decoder held in WordsHandle. Decoded text goes to a Handler as DECODE_MSG_ID messages, and each
 * state change as STATE_MSG_ID. setRecorderParam and prepare must run before start or stop do
 * anything; release stops the thread, then stops and frees the AudioRecord. Control methods and
 * the thread share mThreadExitFlag and the recorder fields set up in prepare, and each thread run
 * prepares the decoder on entry and destroys it on exit.
 */
package com.example.pcmcodedemo;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

public class MyRecorder {

    private static final String TAG = "MyRecorder";
    public static final int STATE_MSG_ID = 0x20;
    public static final int DECODE_MSG_ID = 0x30;

    private boolean mBReady = false;
    private Handler mHandler = null;

    private AudioRecord audioRecord;
    private int bufferSizeInBytes;
    private AudioParam mAudioParam;
    /**
     * Bridge to the native decoder; created once per recorder and reused by every record thread.
     */
    private WordsHandle mWordsHandle;

    /** 录音状态：4 未初始化，5 已准备，6 录音中，8 已停止 */
    private int mRecorderState;

    private RecordThread mRecordThread;
    /**
     * Raised by stopThread; the record thread checks it before each read and before each block it
     * decodes.
     */
    private volatile boolean mThreadExitFlag = false;

    public MyRecorder(Handler handler,Context context) {
        this.mHandler = handler;
        mWordsHandle = new WordsHandle(context);
    }

    /**
     * 设置录音参数
     * @param audioParam 录音参数
     */
    public void setRecorderParam(AudioParam audioParam) {
        mAudioParam = audioParam;
    }

    /**
     * 准备录音器资源
     * @return true or false
     */
    public boolean prepare() {
        // An already prepared recorder returns true without building a second AudioRecord.
        if(mAudioParam == null)return false;

        if (mBReady) return true;

        try {
            // The same size serves as the AudioRecord buffer and as the length of every read, so
            // each read asks for one whole buffer.
            bufferSizeInBytes = AudioRecord.getMinBufferSize(
                    mAudioParam.mFrequency,
                    mAudioParam.mChannel,
                    mAudioParam.mSampBit);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    mAudioParam.mFrequency,
                    mAudioParam.mChannel,
                    mAudioParam.mSampBit,
                    bufferSizeInBytes);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure mBReady stays false, and start and stop return false.
            return false;
        }

        mBReady = true;
        setRecordState(5);
        return true;
    }

    /**
     * 释放操作资源
     *
     * @return true or false
     */
    public boolean release() {
        // stopThread waits for the read thread to end before the recorder is freed below.
        stop();

        releaseAudioRecord();

        mBReady = false;
        setRecordState(4);

        return true;
    }

    /**
     * 释放录音资源
     */
    private void releaseAudioRecord() {
        if (null != audioRecord) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * 设置录音器状态
     */
    private void setRecordState(int recorderState) {
        mRecorderState = recorderState;

        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(STATE_MSG_ID);
            msg.obj = mRecorderState;
            msg.sendToTarget();
        }
    }

    /**
     * 开始录音
     */
    public boolean start() {
        if (!mBReady) return false;

        // The state is posted as recording even if a thread is already running; startThread then
        // creates none.
        setRecordState(6);
        startThread();
        return true;
    }

    /**
     * 停止录音
     *
     * @return true or false
     */
    public boolean stop() {
        if (!mBReady) return false;

        // Only the read thread ends here; audioRecord.stop runs in release.
        setRecordState(8);
        stopThread();

        return true;
    }

    /**
     * 启动读取录音线程
     */
    private void startThread() {
        if (null == mRecordThread) {
            mThreadExitFlag = false;
            mRecordThread = new RecordThread();
            mRecordThread.start();
        }
    }

    /**
     * 停止读取录音线程
     */
    private void stopThread() {
        if (null != mRecordThread) {
            Thread thread = mRecordThread;
            mThreadExitFlag = true;
            mRecordThread = null;
            try {
                // Waits until the thread has seen the exit flag, so a new start runs alone.
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    class RecordThread extends Thread {
        /**
         * Bytes of an incomplete block carried over to the next read; savesize is their count, 0
         * when there are none.
         */
        private byte[] saveArrayBuf ;
        private int savesize = 0;
        /**
         * Next unconsumed byte in pcmbuffer for the current read.
         */
        private int pcmbufferpos =0;
        private int ret=0;
        @Override
        public void run() {
            byte[] tempBuffer;
            byte[] pcmbuffer;
            Log.d(TAG, "********RecordThread run*********" + bufferSizeInBytes);

            // The decoder chooses the block size, the exact byte count that every JNIdecoderWrite
            // call receives.
            int blocksize = mWordsHandle.JNIdecoderPrepare(mAudioParam.type,mAudioParam.mFrequency);
            Log.e(TAG,"blocksize="+blocksize);
            pcmbuffer = new byte[bufferSizeInBytes];
            savesize =0;
            audioRecord.startRecording();
            while (true) {
                if (MyRecorder.this.mThreadExitFlag) {
                    break;
                }

                // Blocks until data arrives, so after stop the thread may finish one more read
                // before it sees the flag.
                int bufferReadResult = audioRecord.read(pcmbuffer, 0, bufferSizeInBytes);
                pcmbufferpos =0;

                // An empty read has nothing to slice; the loop reads again.
                if(bufferReadResult == 0){
                    continue;
                }
                // Slices the read into blocks. Example with blocksize 320 and 1000-byte reads: the
                // first read yields three blocks and saves 40 bytes; the next joins those 40 with
                // its first 280 bytes, yields two more blocks and saves 80.
                while(true) {
                    if (MyRecorder.this.mThreadExitFlag) {
                        break;
                    }

                    if(savesize==0){
                        if( bufferReadResult -pcmbufferpos < blocksize){//最后也算不够一组encodedata，保留用于下一次
                            savesize = bufferReadResult-pcmbufferpos;
                            if(savesize!=0)
                            {
                                saveArrayBuf = Arrays.copyOfRange(pcmbuffer,pcmbufferpos,bufferReadResult);
                            }
                            break;
                        }else{
                            tempBuffer = Arrays.copyOfRange(pcmbuffer,pcmbufferpos,pcmbufferpos+blocksize);
                            pcmbufferpos +=blocksize;
                        }
                    }else{//有保留的数据
                        // Saved bytes exist only at the start of a read, when pcmbufferpos is 0,
                        // so this branch slices from index 0.
                        if( bufferReadResult < blocksize-savesize){//全部数据不够一组encodedata，保留用于下一次
                            // Still short of one block, so the carried bytes grow and the loop
                            // reads again.
                            saveArrayBuf = byteMerger(saveArrayBuf, Arrays.copyOfRange(pcmbuffer,0,bufferReadResult));
                            savesize += bufferReadResult;
                            break;
                        }else{
                            tempBuffer =  byteMerger(saveArrayBuf, Arrays.copyOfRange(pcmbuffer, 0, blocksize-savesize));
                            pcmbufferpos += (blocksize-savesize);
                            savesize =0;

                        }
                    }
                    // Every block, whether sliced or merged, is exactly blocksize bytes long.
                    ret = mWordsHandle.JNIdecoderWrite(tempBuffer);
                    if(ret==RET_DEC_ERROR){
                        // After an error the decoder is reset and decoding continues with the next
                        // block.
                        mWordsHandle.JNIdecoderReset();
                        Log.e(TAG,"JNIdecoderWrite error!!!!");
                    }else if (ret == RET_DEC_END){
                        // A finished result is posted as the text of a DECODE_MSG_ID message, and
                        // the decoder is reset so it can decode the next words.
                        String words = mWordsHandle.JNIgetDecordResult();
                        Log.e(TAG,"words:"+words);
                        Message msg = mHandler.obtainMessage(DECODE_MSG_ID);
                        msg.obj = words;
                        msg.sendToTarget();
                        mWordsHandle.JNIdecoderReset();
                    }
                }
            }
            // Runs on every exit, freeing the decoder that this run prepared, so each start works
            // with a fresh one.
            mWordsHandle.JNIdecorderDestoy();
            Log.d(TAG, "********RecordThread stop*********");
        }
    }
    /**
     * Returns a new array with bt1's bytes followed by bt2's, so 40 and 280 bytes give 320; both
     * arrays must be non-null.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2){
        byte[] bt3 = new byte[bt1.length+bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);

        return bt3;
    }
    /**
     * Codes returned by JNIdecoderWrite.
     */
    public static final int RET_DEC_ERROR=-1;
    public static final int RET_DEC_NORMAL=0;
    public static final int RET_DEC_NOTREADY=1;
    public static final int RET_DEC_END=2;
}
