/*
 * Callback that receives one BaseMessage; ListenerRegistry stores implementations without
 * duplicates.
 */
package com.evletix.chat.socket;

import com.evletix.chat.socket.SocketMessages.BaseMessage;

public interface MessageListener {
    void onMessage(BaseMessage message);
}
