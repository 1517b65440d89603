// Stand-in for the chat SDK (com.hyphenate, not served by any registry): own minimal code, in memory.
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

/**
 * Told about messages delivered to the logged-in account.
 */
public interface EMMessageListener {

    void onMessageReceived(List<EMMessage> messages);

    void onCmdMessageReceived(List<EMMessage> messages);

    void onMessageChanged(EMMessage message, Object change);

    void onMessageDeliveryAckReceived(List<EMMessage> messages);

    void onMessageReadAckReceived(List<EMMessage> messages);
}
