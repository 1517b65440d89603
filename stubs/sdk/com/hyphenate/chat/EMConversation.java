// Stand-in for the chat SDK (com.hyphenate, not served by any registry): own minimal code, in memory.
package com.hyphenate.chat;

/**
 * One account's conversation with another: its last message and how many messages are unread.
 */
public class EMConversation {
    private final String peer;
    private EMMessage lastMessage;
    private int unread;

    EMConversation(String peer) {
        this.peer = peer;
    }

    /**
     * The other account's name.
     */
    public String conversationId() {
        return peer;
    }

    public synchronized EMMessage getLastMessage() {
        return lastMessage;
    }

    public synchronized int getUnreadMsgCount() {
        return unread;
    }

    synchronized void add(EMMessage message, boolean isUnread) {
        lastMessage = message;
        if (isUnread) {
            unread++;
        }
    }
}
