// Stand-in for the chat SDK (com.hyphenate, not served by any registry): own minimal code, in memory.
package com.hyphenate;

/**
 * Why the chat service ended a session.
 */
public class EMError {
    /**
     * The account was removed.
     */
    public static final int USER_REMOVED = 1;
    /**
     * The account signed in elsewhere.
     */
    public static final int USER_LOGIN_ANOTHER_DEVICE = 2;
}
