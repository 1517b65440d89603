// Stand-in for the chat SDK (com.hyphenate, not served by any registry): own minimal code, in memory.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every account's conversations and delivers messages between accounts.
 */
public class EMChatManager {
    private final EMClient client;
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * account -> (other account -> conversation)
     */
    private final Map<String, Map<String, EMConversation>> mailboxes = new HashMap<>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Delivers the message: it joins the sender's and the addressee's conversations (unread for
     * the addressee); a message to an unknown account is dropped. When the addressee is the
     * logged-in account, the message listeners are told on the calling thread.
     */
    public void sendMessage(EMMessage message) {
        synchronized (client) {
            if (!client.hasAccount(message.getTo())) {
                return;
            }
            if (client.hasAccount(message.getFrom())) {
                conversation(message.getFrom(), message.getTo()).add(message, false);
            }
            conversation(message.getTo(), message.getFrom()).add(message, true);
            if (!message.getTo().equals(client.getCurrentUser())) {
                return;
            }
        }
        List<EMMessage> messages = Collections.singletonList(message);
        for (EMMessageListener listener : listeners) {
            listener.onMessageReceived(messages);
        }
    }

    /**
     * The logged-in account's conversations by the other account's name; empty when logged out.
     */
    public Map<String, EMConversation> getAllConversations() {
        synchronized (client) {
            Map<String, EMConversation> all = mailboxes.get(client.getCurrentUser());
            return all == null ? new HashMap<String, EMConversation>() : new HashMap<>(all);
        }
    }

    /**
     * Unread messages over all of the logged-in account's conversations.
     */
    public int getUnreadMessageCount() {
        int count = 0;
        for (EMConversation conversation : getAllConversations().values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    private EMConversation conversation(String owner, String peer) {
        Map<String, EMConversation> box = mailboxes.get(owner);
        if (box == null) {
            box = new HashMap<>();
            mailboxes.put(owner, box);
        }
        EMConversation conversation = box.get(peer);
        if (conversation == null) {
            conversation = new EMConversation(peer);
            box.put(peer, conversation);
        }
        return conversation;
    }
}
