/*
 * Turns an outgoing SendFileMessage into one byte array: a 16-byte header, then sender id, message
 * id, chat or group id, a group flag, message type, content length, the content bytes and the
 * creation time text. The content is read from an image or voice file by path, or taken from the
 * message text. A null result means no packet could be built.
 */
package com.evletix.chat.socket;

import android.annotation.SuppressLint;

import com.evletix.chat.activity2.UserManager;
import com.evletix.chat.talk.ChatMessage;
import com.evletix.chat.utils.ByteBufferUtil;
import com.evletix.chat.utils.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;

public final class PacketEncoder {

    /**
     * The 16 bytes are the 4-byte ASCII marker, the length, the type and a 4-byte version text,
     * with both numbers written little-endian.
     */
    static byte[] buildHeader(int messageType, int payloadLength) {
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.put("ZPTT".getBytes());
        buf.put(ByteBufferUtil.intToBytesLE(payloadLength));
        buf.put(ByteBufferUtil.intToBytesLE(messageType));
        buf.put("4.00".getBytes());
        return buf.array();
    }

    @SuppressLint("SimpleDateFormat")
    static byte[] buildSendFilePacket(SocketMessages.SendFileMessage msg) {
        byte[] content = null;
        int length = 0;
        int isLocal = 0;

        if (msg.message.type == ChatMessage.TYPE_IMAGE) {
            try {
                content = ImageUtil.downloadBytes("file://" + msg.message.content, msg.message.content);
                length = content.length;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (msg.message.type == ChatMessage.TYPE_VOICE) {
            // For voice, content holds the path of a local file, and the file's bytes become the
            // payload.
            File file = new File(msg.message.content);
            try {
                InputStream fis = new FileInputStream(file);
                content = new byte[(int) file.length()];
                fis.read(content);
                length = content.length;
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Text is sent as the string's bytes in the platform default charset, so length counts
            // bytes, not characters.
            content = msg.message.content.getBytes();
            length = content.length;
        }
        // A file that cannot be read gives no packet, and the message stays unsent.
        if (content == null) {
            return null;
        }

        // The 54 fixed bytes are the 16-byte header, six 4-byte integers and 14 bytes of time text
        // in the yyyyMMddHHmmss form that ChatMessage.setCreateTimeMillis writes. A 100-byte
        // payload gives 154.
        int totalLen = 54 + length;
        ByteBuffer buf = ByteBuffer.allocate(totalLen);

        // The length field leaves out the marker and the field itself, so 154 total bytes announce
        // 146.
        byte[] header = buildHeader(1003, totalLen - 8);
        int userId = UserManager.getInstance().userId;
        int chatId = msg.message.userId;
        // A negative userId (the default is -1) makes the packet carry groupId instead, with the
        // flag set to 1.
        if (msg.message.userId < 0) {
            chatId = msg.message.groupId;
            isLocal = 1;
        }
        String timeStr = msg.message.createTime;

        buf.put(header);
        buf.put(ByteBufferUtil.intToBytesLE(userId));
        buf.put(ByteBufferUtil.intToBytesLE(msg.message.id));
        buf.put(ByteBufferUtil.intToBytesLE(chatId));
        buf.put(ByteBufferUtil.intToBytesLE(isLocal));
        buf.put(ByteBufferUtil.intToBytesLE(msg.message.type));
        buf.put(ByteBufferUtil.intToBytesLE(length));
        buf.put(content);
        buf.put(timeStr.getBytes());

        return buf.array();
    }
}
