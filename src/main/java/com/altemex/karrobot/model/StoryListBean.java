package com.altemex.karrobot.model;

import com.altemex.unikar.karlibrary.model.MusicPlayData;

import java.util.List;

/**
 * Answer of the story list requests: returnCode "0000" means success, result holds the stories.
 */
public class StoryListBean extends BaseResponseBean {
    private String returnCode;
    private List<MusicPlayData> result;

    public String getReturnCode() {
        return returnCode;
    }

    public List<MusicPlayData> getResult() {
        return result;
    }
}
