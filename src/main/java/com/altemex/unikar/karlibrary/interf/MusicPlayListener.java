package com.altemex.unikar.karlibrary.interf;

/**
 * Events of MusicPlayService, delivered on the main thread.
 */
public interface MusicPlayListener {
    void onProgress(int position, int duration);

    void onMusicPlayPosition(int index);

    void onMusicAction(boolean isPlaying);

    void onMusicCancel();

    void onError(String message);
}
