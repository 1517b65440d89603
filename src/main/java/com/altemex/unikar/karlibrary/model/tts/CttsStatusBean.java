package com.altemex.unikar.karlibrary.model.tts;

import java.io.Serializable;

/**
 * Custom voice quota of the account: how many voices it may have and how many it has.
 */
public class CttsStatusBean implements Serializable {
    private int total;
    private int used;

    public int getTotal() {
        return total;
    }

    public int getUsed() {
        return used;
    }
}
