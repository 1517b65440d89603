// Stand-in for the chat SDK (com.hyphenate, not served by any registry): own minimal code, in memory.
package com.hyphenate;

/**
 * Told when the chat session starts (login) and when the service ends it.
 */
public interface EMConnectionListener {

    void onConnected();

    /**
     * @param errorCode why the session ended, one of EMError's codes
     */
    void onDisconnected(int errorCode);
}
