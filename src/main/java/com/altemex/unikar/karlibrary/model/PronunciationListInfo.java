/*
 * Wraps the list of voices; the list stays null until it is filled from outside.
 */
package com.altemex.unikar.karlibrary.model;

import java.util.List;

public class PronunciationListInfo {
    private List<PronunciationPersonInfo> pronList;

    public List<PronunciationPersonInfo> getPronList() {
        return pronList;
    }
}
