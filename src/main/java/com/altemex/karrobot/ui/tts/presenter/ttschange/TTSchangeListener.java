/*
 * Receives the presenter's answers: the voice list or its failure, delete results, status-query
 * failures, and which of three outcomes the custom-voice resource check gave.
 */
package com.altemex.karrobot.ui.tts.presenter.ttschange;

import com.altemex.unikar.karlibrary.model.PronunciationPersonInfo;
import com.altemex.unikar.karlibrary.model.tts.CttsStatusBean;

import java.util.List;

/**
 * 发音人界面回调
 */
public interface TTSchangeListener {

    //还可以创建定制发音人
    void onCttsCreated();

    //定制发音人资源不可用
    void unuseCttsResource();

    //查询状态失败
    void queryStatusFailed(String message);

    void onGetTTSPlayerListSuccess(List<PronunciationPersonInfo> cttsTtsInfoList);

    void onGetTTSPlayerListFailed(String message);

    void onDeleteSucceed();

    void onDeleteFailed();

    //发音人个数已满，不能再创建
    void jumpToCantCreateVoice(CttsStatusBean cttsStatusBean, int remianSize);
}
