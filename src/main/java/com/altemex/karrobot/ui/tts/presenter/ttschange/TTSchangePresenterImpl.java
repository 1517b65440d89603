/*
 * Sends voice-list, merge-status, delete and resource requests through one KarTtsManager and
 * passes each answer to a snapshot of the listeners. List answers from getPronunciationPersonList
 * and queryMergeStatus both go through deliverList, so listeners always receive the same mPronList
 * object, refilled. Failures of the status and resource queries go to queryStatusFailed, while
 * failures of the plain list request go to onGetTTSPlayerListFailed. Exception failures use the
 * general text taken from mContext.
 */
package com.altemex.karrobot.ui.tts.presenter.ttschange;

import android.content.Context;

import com.altemex.hazhirobot.R;
import com.altemex.lib.push.utis.MergeStatusManger;
import com.altemex.unikar.karlibrary.model.PronunciationPersonInfo;
import com.altemex.unikar.karlibrary.model.tts.CttsStatusBean;
import com.altemex.unikar.karlibrary.network.HttpCallback;
import com.altemex.unikar.karlibrary.network.KarTtsManager;
import com.altemex.unikar.karlibrary.network.PronunciationListCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 发音人界面逻辑：发音人列表、合成状态、删除、定制资源查询。
 * The first listener added must be a Context (the activity); its application context builds the
 * KarTtsManager. Answers arrive on the main thread and go to every listener still added.
 */
public class TTSchangePresenterImpl {

    /**
     * Null and already-added listeners are refused, so each listener gets an answer at most once
     * per request.
     */
    private final List<TTSchangeListener> mListeners = new ArrayList<>();
    //同一个列表对象始终交给界面
    private final List<PronunciationPersonInfo> mPronList = new ArrayList<>();
    private Context mContext;
    private KarTtsManager mTtsManager;

    public TTSchangePresenterImpl() {
    }

    public void addTTSchangeListener(TTSchangeListener listener) {
        if (listener == null || mListeners.contains(listener)) {
            return;
        }
        // Only the first Context listener sets mContext and the manager; later ones reuse them.
        // mContext also supplies failedText.
        if (mTtsManager == null && listener instanceof Context) {
            mContext = ((Context) listener).getApplicationContext();
            mTtsManager = new KarTtsManager(mContext);
        }
        mListeners.add(listener);
    }

    public void removeTTSchangeListener(TTSchangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * 获取发音人列表
     */
    public void getPronunciationPersonList() {
        mTtsManager.getPronunciationPersonList(new PronunciationListCallback() {
            @Override
            public void onResponse(int errorCode, String message, List<PronunciationPersonInfo> pronList) {
                if (errorCode == 0) {
                    deliverList(pronList);
                } else {
                    // A refusal passes the server's message through unchanged.
                    for (TTSchangeListener l : listeners()) {
                        l.onGetTTSPlayerListFailed(message);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                for (TTSchangeListener l : listeners()) {
                    l.onGetTTSPlayerListFailed(failedText());
                }
            }
        });
    }

    /**
     * 查询合成状态：列表中还有合成中的发音人时重新获取列表（含最新状态），否则不再查询。
     */
    public void queryMergeStatus(List<PronunciationPersonInfo> list) {
        // When no entry is merging, nothing is sent and listeners hear nothing.
        if (!hasMerging(list)) {
            return;
        }
        mTtsManager.getPronunciationPersonList(new PronunciationListCallback() {
            @Override
            public void onResponse(int errorCode, String message, List<PronunciationPersonInfo> pronList) {
                if (errorCode == 0) {
                    deliverList(pronList);
                } else {
                    statusFailed(message);
                }
            }

            @Override
            public void onError(Exception e) {
                statusFailed(failedText());
            }
        });
    }

    /**
     * 删除定制发音人
     */
    public void deleteTTSPlayer(String modeCode) {
        mTtsManager.deleteTTSPlayer(modeCode, new HttpCallback() {
            @Override
            public void onResponse(int errorCode, Object result) {
                for (TTSchangeListener l : listeners()) {
                    // The one errorCode decides the same callback for every listener.
                    if (errorCode == 0) {
                        l.onDeleteSucceed();
                    } else {
                        l.onDeleteFailed();
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                for (TTSchangeListener l : listeners()) {
                    l.onDeleteFailed();
                }
            }
        });
    }

    /**
     * 查询定制发音人资源：没有资源(total<=0)时不可用，还有剩余个数时可以创建，否则发音人已满。
     */
    public void queryCttsResource() {
        mTtsManager.queryCttsResourceStatus(new HttpCallback() {
            @Override
            public void onResponse(int errorCode, Object result) {
                // A refusal, or a result of another type, counts as failure; a String result is
                // taken as the message.
                if (errorCode != 0 || !(result instanceof CttsStatusBean)) {
                    statusFailed(result instanceof String ? (String) result : failedText());
                    return;
                }
                CttsStatusBean bean = (CttsStatusBean) result;
                // Example: total 5 and used 5 give remain 0, so jumpToCantCreateVoice gets 0; used
                // 7 also clamps to 0; a total of 0 means unuseCttsResource, whatever remain is.
                int remain = Math.max(0, bean.getTotal() - bean.getUsed());
                for (TTSchangeListener l : listeners()) {
                    if (bean.getTotal() <= 0) {
                        l.unuseCttsResource();
                    } else if (remain > 0) {
                        l.onCttsCreated();
                    } else {
                        l.jumpToCantCreateVoice(bean, remain);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                statusFailed(failedText());
            }
        });
    }

    private void deliverList(List<PronunciationPersonInfo> pronList) {
        // Refilled in place; a null list leaves it empty and listeners still get
        // onGetTTSPlayerListSuccess.
        mPronList.clear();
        if (pronList != null) {
            mPronList.addAll(pronList);
        }
        for (TTSchangeListener l : listeners()) {
            l.onGetTTSPlayerListSuccess(mPronList);
        }
    }

    private void statusFailed(String message) {
        for (TTSchangeListener l : listeners()) {
            l.queryStatusFailed(message);
        }
    }

    private boolean hasMerging(List<PronunciationPersonInfo> list) {
        if (list == null) {
            return false;
        }
        for (PronunciationPersonInfo info : list) {
            try {
                // The status string is parsed as an int and MergeStatusManger decides; the first
                // merging entry ends the scan.
                if (MergeStatusManger.isMergeing(Integer.parseInt(info.getStatus()))) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // 状态不是数字时按非合成中处理
            }
        }
        return false;
    }

    //回调中可能移除监听，遍历副本
    private List<TTSchangeListener> listeners() {
        return new ArrayList<>(mListeners);
    }

    private String failedText() {
        // Needs mContext, which is set only once a Context listener has been added.
        return mContext.getString(R.string.ctts_request_failed);
    }
}
