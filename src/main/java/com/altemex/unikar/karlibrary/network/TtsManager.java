/*
 * Lists the TTS server calls a caller can make: voice list and update, quota query, the custom
 * voice task steps (create, upload audio, start, cancel, status), resource text, oral evaluation,
 * audition info and stream, feedback and voice deletion. Each call returns nothing and reports
 * only through its callback. The mode code in createTtsTask's CttsTaskInfo is the key that the
 * later task, audition and delete calls take.
 */
package com.altemex.unikar.karlibrary.network;

import com.altemex.unikar.karlibrary.model.PronunciationPersonInfo;

/**
 * The TTS server calls (voices, custom voice tasks, audition, feedback). Answers come through the
 * callbacks on the main thread.
 */
public interface TtsManager {
    void getPronunciationPersonList(PronunciationListCallback callback);

    void updatePronunciationPerson(PronunciationPersonInfo person, CommonCallback callback);

    void queryCttsResourceStatus(HttpCallback callback);

    void createTtsTask(CreateTaskCallback callback);

    void uploadAudioResource(String modeCode, String filePath, String sentenceSerialNum, CommonCallback callback);

    void startTtsTask(String modeCode, boolean retry, CommonCallback callback);

    void cancelTtsTask(String modeCode, CommonCallback callback);

    void queryTtsTaskStatus(String modeCode, TaskStatusCallback callback);

    void queryResourceText(ResourceTextCallback callback);

    void oralEvaluate(String text, String filePath, long connectTimeOut, String url, OralEvaluateCallback callback);

    void getAuditionInfo(String modeCode, AuditionInfoCallback callback);

    void getAuditionStream(String modeCode, int speed, int pitch, int volume, GetAuditionStreamCallback callback);

    void userFeedback(String advice, int starNum, CommonCallback callback);

    void deleteTTSPlayer(String modeCode, HttpCallback callback);
}
