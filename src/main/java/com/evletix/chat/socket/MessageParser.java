/*
 * Decodes framed binary packets from a byte buffer into SocketMessages objects and hands each
 * result to the rest of the app as an in-package broadcast. parseMessage checks the 16-byte header
 * through parseHeader, slices the body out of the same buffer, and dispatches on the command
 * number to one private parser per packet kind. Each parser reads little-endian ints and
 * fixed-width or length-prefixed strings at absolute offsets in the body slice. It calls
 * checkLength before each length-prefixed field, so a bad length raises IndexOutOfBoundsException,
 * which parseMessage logs before dropping the packet. Some parsers also write files through
 * FileUtil or set the avatar URL on UserManager, and parseMessage leaves the caller's buffer
 * position and limit changed.
 */
package com.evletix.chat.socket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evletix.chat.MyApplication;
import com.evletix.chat.activity2.UserManager;
import com.evletix.chat.talk.ChatItem;
import com.evletix.chat.talk.ChatMessage;
import com.evletix.chat.talk.GroupItem;
import com.evletix.chat.talk.VerificationMessage;
import com.evletix.chat.utils.ByteBufferUtil;
import com.evletix.chat.utils.FileUtil;
import com.evletix.chat.utils.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Keeps no fields of its own; each call works on the buffer passed in and a message object it
 * builds for that call.
 */
public final class MessageParser {
    /**
     * Reads the fixed 16-byte header: a 4-byte magic, a little-endian length at 4, the command at
     * 8 and a 4-byte version field at 12. All fields are read before the magic is checked, and the
     * result is null unless the magic is "ZPTT".
     */
    public static PacketHeader parseHeader(ByteBuffer buf) {
        PacketHeader packetHeader = new PacketHeader();
        packetHeader.magic = ByteBufferUtil.readString(buf, 0, 4);
        packetHeader.length = ByteBufferUtil.readIntLE(buf, 4);
        packetHeader.command = ByteBufferUtil.readIntLE(buf, 8);
        packetHeader.version = ByteBufferUtil.readString(buf, 12, 4);

        if (!packetHeader.magic.equals("ZPTT")) {
            return null;
        }

        return packetHeader;
    }

    /**
     * Decodes one complete packet that starts at index 0 of buf and whose capacity bounds the
     * packet. A bad header, an out-of-range length, an unknown command or a truncated body all end
     * with no broadcast. The return value is null on every path; a decoded message leaves this
     * method only through the broadcast sent below.
     */
    public static SocketMessages.BaseMessage parseMessage(ByteBuffer buf) {
        SocketMessages.BaseMessage message = null;
        buf.position(0);
        buf.limit(16);
        // The header is parsed from a 16-byte slice so that its offsets 0 to 15 line up with the
        // start of the packet.
        PacketHeader packetHeader = parseHeader(buf.slice());
        // length counts every byte after its own field, so the packet is length + 8 bytes. The
        // lower bound keeps the body limit at or past 16, and the upper bound keeps it inside the
        // buffer. Example: a 120-byte buffer accepts length 8 to 112, and length 60 means a
        // 52-byte body at indexes 16 to 67.
        if (packetHeader == null || packetHeader.length < 8
                || packetHeader.length > buf.capacity() - 8) {
            return null;
        }

        // rewind resets the position but leaves the limit at 16, so the position is moved to 16
        // first and only then is the limit widened to the end of the packet.
        buf.rewind();
        buf.position(16);
        buf.limit(8 + packetHeader.length);
        // The body slice starts at index 0 and its capacity equals length - 8, so every parser
        // below uses offsets relative to the body and checkLength measures against the body size.
        ByteBuffer data = buf.slice();
        try {
            // Each command maps to one parser. 1012 and 1016 share parseUpdate, and 2053 builds a
            // message without reading the body. Any other command leaves message null, so nothing
            // is broadcast.
            switch (packetHeader.command) {
                case 1002: {
                    message = parseSignInReply(data, packetHeader.command, packetHeader.length);
                    break;
                }
                case 1005: {
                    message = parseTalkMessage(data, packetHeader.command);
                    break;
                }
                case 1008: {
                    message = parseSimpleResult(data, packetHeader.command);
                    break;
                }
                case 1012: {
                    message = parseUpdate(data, packetHeader.command);
                    break;
                }
                case 1016: {
                    message = parseUpdate(data, packetHeader.command);
                    break;
                }
                case 1004: {
                    message = parseSendResult(data, packetHeader.command);
                    break;
                }
                case 1011: {
                    message = parseChatList(data, packetHeader.command);
                    break;
                }
                case 1015: {
                    message = parseGroupMembers(data, packetHeader.command);
                    break;
                }
                case 2010: {
                    message = parseSessionInfo(data, packetHeader.command);
                    break;
                }
                case 2016: {
                    message = parseCountResult(data, packetHeader.command);
                    break;
                }
                case 2017: {
                    message = parseTalkList(data, packetHeader.command);
                    break;
                }
                case 2020: {
                    message = parseOptionalResult(data, packetHeader.command);
                    break;
                }
                case 2028: {
                    message = parseIndexResult(data, packetHeader.command);
                    break;
                }
                case 2022: {
                    message = parseTripleResult(data, packetHeader.command);
                    break;
                }
                case 2032: {
                    message = parseAckWithId(data, packetHeader.command);
                    break;
                }
                case 2033: {
                    message = parseFileEntry(data, packetHeader.command);
                    break;
                }
                case 2024: {
                    message = parsePairResult(data, packetHeader.command);
                    break;
                }
                case 2026: {
                    message = parseVoidResult(data, packetHeader.command);
                    break;
                }
                case 2030: {
                    message = parseToggleResult(data, packetHeader.command);
                    break;
                }
                case 2035: {
                    message = parseCallFlag(data, packetHeader.command);
                    break;
                }
                case 2041: {
                    message = parseStatusOnly(data, packetHeader.command);
                    break;
                }
                case 2044: {
                    message = parseCheckResult(data, packetHeader.command);
                    break;
                }
                case 2045: {
                    message = parseGroupEvent(data, packetHeader.command);
                    break;
                }
                case 2047: {
                    message = parseFlagResult(data, packetHeader.command);
                    break;
                }
                case 2048: {
                    message = parseMemberList(data, packetHeader.command);
                    break;
                }
                case 2050: {
                    message = parseGroupList(data, packetHeader.command);
                    break;
                }
                case 2037: {
                    message = parseNoticeList(data, packetHeader.command);
                    break;
                }
                case 2053: {
                    message = newBareMessage(packetHeader.command);
                    break;
                }
                case 2051: {
                    message = parseCodeResult(data, packetHeader.command);
                    break;
                }
                case 2054: {
                    message = parseLoginResult(data, packetHeader.command);
                    break;
                }
            }
        } catch (IndexOutOfBoundsException | BufferUnderflowException e) {
            // Only index and underflow errors from the body reads and checkLength are caught here,
            // and the packet is logged with its command and then dropped. Other exceptions thrown
            // by a parser reach the caller.
            Log.w("MessageParser", "malformed packet, command = " + packetHeader.command, e);
            message = null;
        }

        // The broadcast is limited to this app's own package. Receivers find a Bundle under the
        // extra "message", and the Serializable message sits inside that Bundle under the same
        // key, so they must unwrap two levels.
        if (message != null) {
            Context context = MyApplication.appContext;
            Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
            intent.setAction("MSG_RECEVICE");
            Bundle b = new Bundle();
            b.putSerializable("message", message);
            intent.putExtra("message", b);
            context.sendBroadcast(intent);
        }
        return null;
    }

    /**
     * resultCode is read first. groupId follows unless resultCode is 4012, and the lists follow
     * only when resultCode is 1.
     */
    private static SocketMessages.BaseMessage parseSessionInfo(ByteBuffer buf, int command) {
        SocketMessages.GroupSyncMessage message = new SocketMessages.GroupSyncMessage();
        message.messageType = command;

        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        if (message.resultCode == 4012) {
            return message;
        }
        message.groupId = ByteBufferUtil.readIntLE(buf, 4);
        if (message.resultCode != 1) {
            return message;
        }

        message.version = ByteBufferUtil.readIntLE(buf, 8);

        // Each chat record is 100 + len bytes: chatId 4, a skipped int 4, phone 16, name 32,
        // nickname 32, avatar length 4, the avatar, then extraData 8.
        int chatCount = ByteBufferUtil.readIntLE(buf, 12);
        int offset = 16;
        for (int i = 0; i < chatCount; i++) {
            ChatItem chat = new ChatItem();
            chat.chatId = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            // A chatId of 0 marks the entry muted, but the entry is still added to chats, unlike
            // parseChatList, which drops such entries.
            if (chat.chatId == 0) {
                chat.muted = true;
            }
            // Read only to step past it; the value is discarded.
            ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            chat.phoneNumber = ByteBufferUtil.readString(buf, offset, 16).trim();
            offset += 16;
            chat.name = ByteBufferUtil.readString(buf, offset, 32).trim();
            offset += 32;
            String nickname = ByteBufferUtil.readString(buf, offset, 32).trim();
            offset += 32;
            // A nickname that is blank after trimming is stored as null, so callers test for
            // absence rather than for an empty string.
            if (nickname.trim().length() == 0) {
                chat.setNickname(null);
            } else {
                chat.setNickname(nickname.trim());
            }
            int len = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            checkLength(buf, offset, len);
            chat.avatar = ByteBufferUtil.readString(buf, offset, len);
            offset += len;
            chat.extraData = ByteBufferUtil.readString(buf, offset, 8).trim();
            offset += 8;
            message.chats.add(chat);
        }
        // The group count sits right after the last chat record. Example: one chat with a 10-byte
        // avatar ends at 16 + 110 = 126, so groupCount is read at 126 and the first group at 130.
        int groupCount = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;
        // Each group record is a 4-byte id and a 32-byte trimmed name, 36 bytes in all, with no
        // length prefix.
        for (int i = 0; i < groupCount; i++) {
            GroupItem group = new GroupItem();
            group.groupId = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            group.name = ByteBufferUtil.readString(buf, offset, 32).trim();
            offset += 32;
            message.groups.add(group);
        }
        return message;
    }

    /**
     * Decodes one pushed chat message. serverId, a second int, localId, type and the content
     * length sit at offsets 0 to 16, the content starts at 20, and a 14-byte create time follows
     * it.
     */
    private static SocketMessages.BaseMessage parseTalkMessage(ByteBuffer buf, int command) {
        SocketMessages.MessageHolder messageHolder = new SocketMessages.MessageHolder();
        messageHolder.messageType = command;
        messageHolder.message.recvState = ChatMessage.RECV_STATE_RECEIVED;
        int offset = 0;

        int serverId = ByteBufferUtil.readIntLE(buf, 0);
        offset += 4;
        int userid = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;
        int localId = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;
        int isDownload = 0;
        messageHolder.message.userId = serverId;
        // localId 0 means no group: groupId becomes -1 and isDownload is set to 1 for the file
        // save below. Any other value is used as groupId.
        if (localId == 0) {
            isDownload = 1;
            messageHolder.message.groupId = -1;
        } else {
            messageHolder.message.groupId = localId;
        }

        int messageType = ByteBufferUtil.readIntLE(buf, offset);
        messageHolder.message.type = messageType;
        offset += 4;
        int len = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;
        // checkLength runs before either branch, so a bad length fails before any file is written.
        checkLength(buf, offset, len);
        String msgData;
        // Non-text payloads are written to a file named after the current time in milliseconds,
        // and the content becomes the string saveBytes returns. Text payloads are stored as the
        // string itself.
        if (messageType != ChatMessage.TYPE_TEXT) {
            msgData = FileUtil.saveBytes(ByteBufferUtil.readBytes(buf, offset, len),
                    Long.toString(System.currentTimeMillis()), serverId, isDownload, messageType);
        } else {
            msgData = ByteBufferUtil.readString(buf, offset, len);
        }
        offset += len;
        messageHolder.message.setContent(msgData);
        // The time follows the content directly, so its offset is 20 + len; for a 5-byte text it
        // is read at 25.
        messageHolder.message.createTime = ByteBufferUtil.readString(buf, offset, 14).trim();
        return messageHolder;
    }

    private static SocketMessages.BaseMessage parseChatList(ByteBuffer buf, int command) {
        SocketMessages.ChatSyncMessage message = new SocketMessages.ChatSyncMessage();
        message.messageType = command;

        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        // The lists follow only when resultCode is 1; otherwise only resultCode is set.
        if (message.resultCode != 1) {
            return message;
        }
        message.version = ByteBufferUtil.readIntLE(buf, 4);
        // Each chat record here is 96 + len bytes: chatId 4, phone 16, extraData 8, name 32,
        // nickname 32, avatar length 4 and the avatar. The field order differs from
        // parseSessionInfo, so the two loops cannot be merged without care.
        int chatCount = ByteBufferUtil.readIntLE(buf, 8);
        int offset = 12;
        for (int i = 0; i < chatCount; i++) {
            ChatItem chat = new ChatItem();
            chat.chatId = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            chat.phoneNumber = ByteBufferUtil.readString(buf, offset, 16).trim();
            offset += 16;
            chat.extraData = ByteBufferUtil.readString(buf, offset, 8).trim();
            offset += 8;
            chat.name = ByteBufferUtil.readString(buf, offset, 32).trim();
            offset += 32;
            String nickname = ByteBufferUtil.readString(buf, offset, 32).trim();
            offset += 32;
            if (nickname.trim().length() == 0) {
                chat.setNickname(null);
            } else {
                chat.setNickname(nickname.trim());
            }
            int len = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            checkLength(buf, offset, len);
            chat.avatar = ByteBufferUtil.readString(buf, offset, len);
            offset += len;
            // A record with chatId 0 is still read in full so the offset stays correct, but it is
            // not added to the list.
            if (chat.chatId != 0) {
                message.chats.add(chat);
            }
        }

        // Group records follow in the same 36-byte form as in parseSessionInfo.
        int gCount = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;

        for (int i = 0; i < gCount; i++) {
            GroupItem group = new GroupItem();
            group.groupId = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            group.name = ByteBufferUtil.readString(buf, offset, 32).trim();
            offset += 32;
            message.groups.add(group);
        }
        return message;
    }

    private static SocketMessages.BaseMessage parseLoginResult(ByteBuffer buf, int command) {
        SocketMessages.NoticeMessage message = new SocketMessages.NoticeMessage();
        message.messageType = command;
        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        // The text is read only when resultCode is 0, and these 14 bytes are not trimmed, unlike
        // most strings here.
        if (message.resultCode == 0) {
            message.serverTime = ByteBufferUtil.readString(buf, 4, 14);
        }
        return message;
    }


    /**
     * msgIndex arrives as the header length value. A length-prefixed address comes first, then
     * resultCode decides between a notice string and a list of message records.
     */
    private static SocketMessages.BaseMessage parseSignInReply(ByteBuffer buf, int command, int msgIndex) {
        SocketMessages.CreateGroupMessage message = new SocketMessages.CreateGroupMessage();
        message.messageType = command;

        int offset = 0;
        // The address is length-prefixed, so port and resultCode sit at 4 + addressLen and 8 +
        // addressLen.
        int addressLen = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;
        checkLength(buf, offset, addressLen);
        message.address = ByteBufferUtil.readString(buf, offset, addressLen);
        offset += addressLen;
        message.port = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;
        message.resultCode = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;
        // The header length counts 8 header bytes before the body.
        msgIndex -= offset + 8;
        String content;
        if (message.resultCode != 0) {
            // Here msgIndex is the count of body bytes left after resultCode, and the whole
            // remainder is read as the notice. Example: header length 60 with a 9-byte address
            // gives offset 21 and len 60 - 29 = 31, which is the rest of a 52-byte body.
            int len = msgIndex;
            content = ByteBufferUtil.readString(buf, offset, len);
            message.groupNotice = content.trim();
        } else {
            // When resultCode is 0, the int read here serves as both the loop bound and
            // messageCount.
            msgIndex = ByteBufferUtil.readIntLE(buf, offset);
            message.messageCount = msgIndex;
            offset += 4;
            // Each record takes 34 + len bytes: id, serverId, localid, type and content length
            // (4 each), then the content, then a 14-byte create time.
            for (int i = 0; i < msgIndex; i++) {
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.recvState = ChatMessage.RECV_STATE_RECEIVED;

                int id = ByteBufferUtil.readIntLE(buf, offset);
                offset += 4;
                chatMessage.id = id;

                int serverId = ByteBufferUtil.readIntLE(buf, offset);
                offset += 4;
                chatMessage.userId = serverId;

                int localid = ByteBufferUtil.readIntLE(buf, offset);
                offset += 4;
                // localid 0 maps to groupId -1, as in parseTalkMessage.
                if (localid == 0) {
                    chatMessage.groupId = -1;
                } else {
                    chatMessage.groupId = localid;
                }

                int type = ByteBufferUtil.readIntLE(buf, offset);
                offset += 4;
                chatMessage.type = type;

                int len = ByteBufferUtil.readIntLE(buf, offset);
                offset += 4;
                checkLength(buf, offset, len);
                String msgData;
                int isDownload = 0;
                // Only the saveBytes arguments change here. A positive localid replaces serverId
                // for the saved file and keeps isDownload at 0, while chatMessage.userId keeps
                // the value from the packet.
                if (localid > 0) {
                    serverId = localid;
                } else {
                    isDownload = 1;
                }
                if (type != ChatMessage.TYPE_TEXT) {
                    msgData = FileUtil.saveBytes(ByteBufferUtil.readBytes(buf, offset, len),
                            Long.toString(System.currentTimeMillis()), serverId, isDownload, type);
                    Log.i("UserManager", "msgData = " + msgData);
                } else {
                    msgData = ByteBufferUtil.readString(buf, offset, len);
                }
                offset += len;
                chatMessage.setContent(msgData);
                int createTimeLen = 14;
                // Unlike parseTalkMessage, the create time is kept untrimmed.
                chatMessage.createTime = ByteBufferUtil.readString(buf, offset, createTimeLen);
                offset += createTimeLen;
                message.messages.add(chatMessage);
            }
            Log.i("UserManager", "msgcount = " + msgIndex);
            // Any failure while reading the trailing url, a checkLength throw included, is caught
            // here. The records already parsed are kept, and avatarUrl is left unchanged.
            try {
                int len = ByteBufferUtil.readIntLE(buf, offset);
                offset += 4;
                checkLength(buf, offset, len);
                String url = ByteBufferUtil.readString(buf, offset, len);
                // Sets the URL on the UserManager singleton as a side effect of parsing, before
                // the message itself is broadcast.
                UserManager.getInstance().avatarUrl = url;
                Log.i("UserManager", "url = " + url);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("UserManager", "UserManager = " + e.toString());
            }

        }

        return message;
    }

    private static SocketMessages.BaseMessage parseAckWithId(ByteBuffer buf, int command) {
        SocketMessages.UserGroupMessage message = new SocketMessages.UserGroupMessage();
        message.messageType = command;
        int offset = 0;
        message.resultCode = ByteBufferUtil.readIntLE(buf, offset);
        // groupId follows only when resultCode is 0.
        if (message.resultCode != 0) {
            return message;
        }
        offset += 4;
        message.groupId = ByteBufferUtil.readIntLE(buf, offset);
        return message;
    }

    /**
     * Reads a count, then that many records of 116 + len bytes each: msgId, a discarded int,
     * userId, friendId, a 64-byte verification text, a 32-byte nickname, and then a
     * length-prefixed icon. There is no result code; the count is the first int.
     */
    private static SocketMessages.BaseMessage parseTalkList(ByteBuffer buf, int command) {
        SocketMessages.UserListReply message = new SocketMessages.UserListReply();
        message.messageType = command;

        int offset = 0;
        int size = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;
        for (int i = 0; i < size; i++) {
            VerificationMessage v = new VerificationMessage();
            v.msgId = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            // Read only to step past it.
            ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            v.userId = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            v.friendId = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            v.verificationMsg = ByteBufferUtil.readString(buf, offset, 64).trim();
            offset += 64;
            v.nickname = ByteBufferUtil.readString(buf, offset, 32).trim();
            offset += 32;
            int len = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            checkLength(buf, offset, len);
            v.userIcon = ByteBufferUtil.readString(buf, offset, len);
            offset += len;
            message.users.add(v);
        }
        return message;
    }

    /**
     * Uses the same 116 + len record layout as parseTalkList but builds a UserListMessage, so a
     * change to one layout does not carry over to the other.
     */
    private static SocketMessages.BaseMessage parseMemberList(ByteBuffer buf, int command) {
        SocketMessages.UserListMessage message = new SocketMessages.UserListMessage();
        message.messageType = command;

        int offset = 0;
        int size = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;
        for (int i = 0; i < size; i++) {
            VerificationMessage v = new VerificationMessage();
            v.msgId = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            v.userId = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            v.friendId = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            v.verificationMsg = ByteBufferUtil.readString(buf, offset, 64).trim();
            offset += 64;
            v.nickname = ByteBufferUtil.readString(buf, offset, 32).trim();
            offset += 32;
            int len = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            checkLength(buf, offset, len);
            v.userIcon = ByteBufferUtil.readString(buf, offset, len);
            offset += len;
            message.users.add(v);
        }
        return message;
    }

    /**
     * Entries follow only when resultCode is 0. Each entry is 44 + len bytes: chatId, a 32-byte
     * name, a length-prefixed avatar and a trailing int.
     */
    private static SocketMessages.BaseMessage parseGroupList(ByteBuffer buf, int command) {
        SocketMessages.GroupListMessage message = new SocketMessages.GroupListMessage();
        message.messageType = command;
        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        if (message.resultCode != 0) {
            return message;
        }
        int count = ByteBufferUtil.readIntLE(buf, 4);
        int offset = 8;
        for (int i = 0; i < count; i++) {
            ChatItem chat = new ChatItem();
            chat.chatId = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            chat.name = ByteBufferUtil.readString(buf, offset, 32).trim();
            offset += 32;
            int len = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            checkLength(buf, offset, len);
            chat.avatar = ByteBufferUtil.readString(buf, offset, len);
            offset += len;
            // trailing int per entry is read but not used
            ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            message.chats.add(chat);
        }
        return message;
    }

    /**
     * Reads just the 4-byte code, into errorCode rather than resultCode, and returns the same
     * message whatever its value.
     */
    private static SocketMessages.BaseMessage parseStatusOnly(ByteBuffer buf, int command) {
        SocketMessages.EventMessage message = new SocketMessages.EventMessage();
        message.messageType = command;
        int offset = 0;
        message.errorCode = ByteBufferUtil.readIntLE(buf, offset);
        if (message.errorCode != 0) {
            return message;
        }
        return message;
    }

    /**
     * Shared by commands 1012 and 1016, and only the first int is read. The log line carries the
     * command, which is the only thing that tells the two apart here.
     */
    private static SocketMessages.BaseMessage parseUpdate(ByteBuffer buf, int command) {
        SocketMessages.ResultMessage message = new SocketMessages.ResultMessage();
        message.messageType = command;
        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        Log.i("msg", "update start" + command);
        return message;
    }

    /**
     * Reads only resultCode, so the body must hold at least 4 bytes whatever the code.
     */
    private static SocketMessages.BaseMessage parseFlagResult(ByteBuffer buf, int command) {
        SocketMessages.JoinMessage message = new SocketMessages.JoinMessage();
        message.messageType = command;

        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        if (message.resultCode != 0) {
            return message;
        }
        return message;
    }

    /**
     * The code is stored in replyCode, not resultCode, so receivers of command 1008 must read that
     * field.
     */
    private static SocketMessages.BaseMessage parseSimpleResult(ByteBuffer buf, int command) {
        SocketMessages.ReplyMessage message = new SocketMessages.ReplyMessage();
        message.messageType = command;

        message.replyCode = ByteBufferUtil.readIntLE(buf, 0);
        if (message.replyCode != 0) {
            return message;
        }
        return message;
    }

    /**
     * messageId is read before resultCode is checked, so even a failure reply must carry 8 bytes,
     * or the second read runs past the slice.
     */
    private static SocketMessages.BaseMessage parseSendResult(ByteBuffer buf, int command) {
        SocketMessages.RelationMessage message = new SocketMessages.RelationMessage();
        message.messageType = command;

        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        message.messageId = ByteBufferUtil.readIntLE(buf, 4);
        Logger.logInfo("发送消息返回", "result=" + message.resultCode);
        if (message.resultCode != 0) {
            return message;
        }
        return message;
    }

    /**
     * Handles command 2028 and reads only the 4-byte result code.
     */
    private static SocketMessages.BaseMessage parseIndexResult(ByteBuffer buf, int command) {
        SocketMessages.PingMessage message = new SocketMessages.PingMessage();
        message.messageType = command;

        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        if (message.resultCode != 0) {
            return message;
        }
        return message;
    }

    /**
     * A successful reply is 12 bytes; a failed one needs only the first 4.
     */
    private static SocketMessages.BaseMessage parseTripleResult(ByteBuffer buf, int command) {
        SocketMessages.RoomStatus message = new SocketMessages.RoomStatus();
        message.messageType = command;

        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        // memberId and role follow only when resultCode is 0.
        if (message.resultCode != 0) {
            return message;
        }
        message.memberId = ByteBufferUtil.readIntLE(buf, 4);
        message.role = ByteBufferUtil.readIntLE(buf, 8);
        return message;
    }

    /**
     * Entries follow only when resultCode is 1. The fixed fields take 24 bytes, and each entry is
     * 40 + iconLen bytes: chatId, a 32-byte name and a length-prefixed avatar.
     */
    private static SocketMessages.BaseMessage parseNoticeList(ByteBuffer buf, int command) {
        SocketMessages.ExtendedListMessage message = new SocketMessages.ExtendedListMessage();
        message.messageType = command;
        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        if (message.resultCode != 1) {
            return message;
        }
        int offset = 4;

        message.extraCount = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;
        message.groupId = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;

        // 4 bytes at offset 12 are skipped
        offset += 4;
        message.total = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;
        int len = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;

        // len is the entry count here, not a byte length; total is stored separately and is not
        // used as the loop bound.
        for (int i = 0; i < len; i++) {
            ChatItem chat = new ChatItem();
            chat.chatId = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            chat.name = ByteBufferUtil.readString(buf, offset, 32).trim();
            offset += 32;

            int iconLen = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            checkLength(buf, offset, iconLen);
            chat.avatar = ByteBufferUtil.readString(buf, offset, iconLen);
            offset += iconLen;
            message.chats.add(chat);
        }
        return message;
    }

    /**
     * Reads only resultCode for command 2044.
     */
    private static SocketMessages.BaseMessage parseCheckResult(ByteBuffer buf, int command) {
        SocketMessages.TokenMessage message = new SocketMessages.TokenMessage();
        message.messageType = command;
        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        if (message.resultCode != 0) {
            return message;
        }
        return message;
    }

    /**
     * toId is read before the code check, so the body needs 8 bytes even when resultCode is not 0.
     */
    private static SocketMessages.BaseMessage parsePairResult(ByteBuffer buf, int command) {
        SocketMessages.PairMessage message = new SocketMessages.PairMessage();
        message.messageType = command;

        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        message.toId = ByteBufferUtil.readIntLE(buf, 4);
        if (message.resultCode != 0) {
            return message;
        }
        return message;
    }

    /**
     * Reads only resultCode, into a KickMessage, for command 2035.
     */
    private static SocketMessages.BaseMessage parseCallFlag(ByteBuffer buf, int command) {
        SocketMessages.KickMessage message = new SocketMessages.KickMessage();
        message.messageType = command;

        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        if (message.resultCode != 0) {
            return message;
        }
        return message;
    }

    private static SocketMessages.BaseMessage parseGroupEvent(ByteBuffer buf, int command) {
        SocketMessages.MessagePacket message = new SocketMessages.MessagePacket();
        message.messageType = command;

        // Fixed 108-byte layout: memberId 4, groupName 32, groupId 4, content 64 and status 4.
        message.memberId = ByteBufferUtil.readIntLE(buf, 0);
        message.groupName = ByteBufferUtil.readString(buf, 4, 32).trim();
        message.groupId = ByteBufferUtil.readIntLE(buf, 36);
        message.content = ByteBufferUtil.readString(buf, 40, 64).trim();
        // The layout ends at byte 108, so a shorter body makes one of these reads run past the
        // slice.
        message.status = ByteBufferUtil.readIntLE(buf, 104);
        return message;
    }

    /**
     * Reads only resultCode for command 2026.
     */
    private static SocketMessages.BaseMessage parseVoidResult(ByteBuffer buf, int command) {
        SocketMessages.PongMessage message = new SocketMessages.PongMessage();
        message.messageType = command;
        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        if (message.resultCode != 0) {
            return message;
        }
        return message;
    }

    /**
     * Reads only resultCode for command 2030.
     */
    private static SocketMessages.BaseMessage parseToggleResult(ByteBuffer buf, int command) {
        SocketMessages.AckMessage message = new SocketMessages.AckMessage();
        message.messageType = command;
        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        if (message.resultCode != 0) {
            return message;
        }
        return message;
    }

    /**
     * Reads only resultCode for command 2016 into a CountResultMessage, which is a different type
     * from the CountMessage built by parseCodeResult.
     */
    private static SocketMessages.BaseMessage parseCountResult(ByteBuffer buf, int command) {
        SocketMessages.CountResultMessage message = new SocketMessages.CountResultMessage();
        message.messageType = command;
        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        if (message.resultCode != 0) {
            return message;
        }
        return message;
    }

    private static SocketMessages.BaseMessage parseCodeResult(ByteBuffer buf, int command) {
        SocketMessages.CountMessage message = new SocketMessages.CountMessage();
        message.messageType = command;

        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        // totalCount follows for resultCode 0 or 4005. Any other value ends the read after 4
        // bytes.
        if (message.resultCode != 0 && message.resultCode != 4005) {
            return message;
        }
        message.totalCount = ByteBufferUtil.readIntLE(buf, 4);
        return message;
    }

    /**
     * The first int is stored in groupId and acts as the status: only the value 1 lets the rest be
     * read. total and chatId follow, then an entry count at 12 and entries from 16, each 40 +
     * iconLen bytes as in parseNoticeList.
     */
    private static SocketMessages.BaseMessage parseGroupMembers(ByteBuffer buf, int command) {
        SocketMessages.ChatListMessage message = new SocketMessages.ChatListMessage();
        message.messageType = command;
        message.groupId = ByteBufferUtil.readIntLE(buf, 0);
        if (message.groupId != 1) {
            return message;
        }
        int len;
        int offset;
        offset = 4;
        message.total = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;
        message.chatId = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;
        len = ByteBufferUtil.readIntLE(buf, offset);
        offset += 4;

        for (int i = 0; i < len; i++) {
            ChatItem chat = new ChatItem();
            chat.chatId = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            chat.name = ByteBufferUtil.readString(buf, offset, 32).trim();
            offset += 32;
            int iconLen = ByteBufferUtil.readIntLE(buf, offset);
            offset += 4;
            checkLength(buf, offset, iconLen);
            chat.avatar = ByteBufferUtil.readString(buf, offset, iconLen);
            offset += iconLen;
            message.chats.add(chat);
        }
        return message;
    }

    /**
     * Fixed 76-byte layout with no result code: fileId at 0, fileSize at 4, a 64-byte trimmed URL
     * at 8 and fileType at 72.
     */
    private static SocketMessages.BaseMessage parseFileEntry(ByteBuffer buf, int command) {
        SocketMessages.FileMessage message = new SocketMessages.FileMessage();
        message.messageType = command;

        message.fileId = ByteBufferUtil.readIntLE(buf, 0);
        message.fileSize = ByteBufferUtil.readIntLE(buf, 4);
        message.fileUrl = ByteBufferUtil.readString(buf, 8, 64).trim();
        message.fileType = ByteBufferUtil.readIntLE(buf, 72);
        return message;
    }

    private static SocketMessages.BaseMessage parseOptionalResult(ByteBuffer buf, int command) {
        SocketMessages.RoomInfo message = new SocketMessages.RoomInfo();
        message.messageType = command;

        message.resultCode = ByteBufferUtil.readIntLE(buf, 0);
        // version follows only when resultCode is 0.
        if (message.resultCode != 0) {
            return message;
        }
        message.version = ByteBufferUtil.readIntLE(buf, 4);
        return message;
    }

    /**
     * Used for command 2053, whose body is not read at all, so a packet with header length 8 and
     * an empty body is enough.
     */
    private static SocketMessages.BaseMessage newBareMessage(int command) {
        SocketMessages.BaseMessage message = new SocketMessages.BaseMessage();

        message.messageType = command;
        return message;
    }

    /**
     * Throws unless len bytes starting at offset fit before the end of the body. The capacity is
     * used, since every read moves the limit. Comparing len with capacity - offset avoids int
     * overflow in offset + len. For example, capacity 100, offset 90 and len 20 fails because
     * 20 > 10, and a len near Integer.MAX_VALUE cannot wrap around.
     */
    private static void checkLength(ByteBuffer buf, int offset, int len) {
        // For slices made by parseMessage the capacity is the header length minus 8, so this
        // compares against the body size. A len of 0 passes, so empty length-prefixed fields are
        // allowed.
        if (len < 0 || offset < 0 || len > buf.capacity() - offset) {
            throw new IndexOutOfBoundsException("length " + len + " at offset " + offset);
        }
    }

    /**
     * Holds the four header fields as read. parseHeader builds one, and parseMessage uses its
     * length and command.
     */
    public static final class PacketHeader {
        /**
         * Counts the bytes from offset 8 to the end of the packet, so the whole packet is length +
         * 8 bytes long.
         */
        public int length;
        public int command;
        public String magic;
        public String version;
    }
}
