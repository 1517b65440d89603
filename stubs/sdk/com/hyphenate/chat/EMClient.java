// Stand-in for the chat SDK (com.hyphenate, not served by any registry): own minimal code, in memory.
package com.hyphenate.chat;

import com.hyphenate.EMConnectionListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat service and this app's session with it: accounts, the logged-in account, and the
 * chat manager holding the conversations.
 */
public class EMClient {
    private static final EMClient instance = new EMClient();
    private final Map<String, String> accounts = new HashMap<>();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final EMChatManager chatManager = new EMChatManager(this);
    private String currentUser;

    public static EMClient getInstance() {
        return instance;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    /**
     * Creates the account; false when the name is taken or empty.
     */
    public synchronized boolean createAccount(String username, String password) {
        if (username == null || username.length() == 0 || accounts.containsKey(username)) {
            return false;
        }
        accounts.put(username, password);
        return true;
    }

    /**
     * Logs the account in when the password matches, replacing any other logged-in account, and
     * tells the connection listeners.
     */
    public boolean login(String username, String password) {
        synchronized (this) {
            if (password == null || !password.equals(accounts.get(username))) {
                return false;
            }
            currentUser = username;
        }
        for (EMConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
        return true;
    }

    /**
     * @param unbindToken kept for the callers; this stand-in binds no push token
     */
    public synchronized void logout(boolean unbindToken) {
        currentUser = null;
    }

    /**
     * The logged-in account, null when none.
     */
    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * The service ends the session (see EMError for the codes): the account is logged out and the
     * connection listeners are told why.
     */
    public void disconnect(int errorCode) {
        synchronized (this) {
            if (currentUser == null) {
                return;
            }
            currentUser = null;
        }
        for (EMConnectionListener listener : connectionListeners) {
            listener.onDisconnected(errorCode);
        }
    }

    synchronized boolean hasAccount(String username) {
        return accounts.containsKey(username);
    }
}
