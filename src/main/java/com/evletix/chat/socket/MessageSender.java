/*
 * Each method checks the shared SocketClient and the login flag, fills one request object and
 * queues it through SocketClient.sendMessage. MessageEncoder later picks the byte layout from the
 * object's messageType.
 */
package com.evletix.chat.socket;

import com.evletix.chat.socket.SocketMessages.BaseMessage;
import com.evletix.chat.socket.SocketMessages.HistoryRequest;
import com.evletix.chat.socket.SocketMessages.ListRequest;
import com.evletix.chat.socket.SocketMessages.SendFileMessage;
import com.evletix.chat.talk.ChatMessage;
import com.evletix.chat.utils.StoragePaths;

/**
 * Static helpers that build a request and queue it on the shared SocketClient. They return false
 * when there is no client or StoragePaths.isLoggedIn() is off. True means only that the message
 * was queued, since sending happens on the client's executor.
 */
public final class MessageSender {

    public static boolean sendLogout() {
        if (SocketClient.instance == null)
            return false;
        if (!StoragePaths.isLoggedIn())
            return false;
        BaseMessage baseMessage=new BaseMessage();
        // Type 1007 carries no fields of its own; the encoder writes UserManager's current userId
        // instead, so nothing else needs setting.
        baseMessage.messageType=1007;
        SocketClient.instance.sendMessage(baseMessage);
        return true;
    }

    public static boolean sendListRequest(int userId, int addressVersion) {
        if (SocketClient.instance == null)
            return false;
        if (StoragePaths.isLoggedIn()) {
            // The encoder's ListRequest case writes userId and then addressVersion.
            ListRequest listRequest=new ListRequest();
            listRequest.userId = userId;
            listRequest.addressVersion=addressVersion;
            SocketClient.instance.sendMessage(listRequest);
            return true;
        } else
            return false;
    }

    public static boolean sendGroupMembersRequest(int userId, int groupId, int groupVersion) {
        if (SocketClient.instance == null)
            return false;
        if (StoragePaths.isLoggedIn()) {
            // Group members are requested with a HistoryRequest; the encoder's HistoryRequest case
            // writes userId, groupId and groupVersion in that order.
            HistoryRequest historyRequest=new HistoryRequest();
            historyRequest.userId=userId;
            historyRequest.groupId=groupId;
            historyRequest.groupVersion=groupVersion;
            SocketClient.instance.sendMessage(historyRequest);
            return true;
        } else
            return false;
    }

    public static boolean sendTalkMessage(ChatMessage talkMessage) {
        if (SocketClient.instance == null)
            return false;
        if (StoragePaths.isLoggedIn()) {
            // The null check comes after the client and login checks, so a null message gets false
            // from whichever check catches it, and nothing is queued.
            if (talkMessage == null)
                return false;
            SendFileMessage sendFileMessage =new SendFileMessage();
            sendFileMessage.message=talkMessage;
            SocketClient.instance.sendMessage(sendFileMessage);
            return true;
        } else
            return false;
    }
}
