/*
 * Netty outbound encoder that turns a BaseMessage into one binary packet. messageType picks a
 * case, which casts the message to its subtype, sizes a ByteBuffer, writes
 * PacketEncoder.buildHeader(type, length) and then the fields in a fixed order; the finished array
 * is copied into Netty's output buffer. Integers go through ByteBufferUtil.intToBytesLE, and text
 * goes either through writeFixedString into a fixed-width slot or as raw getBytes() output after
 * an int length prefix. Type 1003 is built whole by PacketEncoder.buildSendFilePacket, and unknown
 * types and non-BaseMessage objects produce no bytes.
 */
package com.evletix.chat.socket;

import android.util.Log;

import com.evletix.chat.activity2.UserManager;
import com.evletix.chat.socket.SocketMessages.BaseMessage;
import com.evletix.chat.socket.SocketMessages.BindMessage;
import com.evletix.chat.socket.SocketMessages.ChatPageRequest;
import com.evletix.chat.socket.SocketMessages.ContactMessage;
import com.evletix.chat.socket.SocketMessages.GroupInviteMessage;
import com.evletix.chat.socket.SocketMessages.GroupMemberMessage;
import com.evletix.chat.socket.SocketMessages.GroupMessage;
import com.evletix.chat.socket.SocketMessages.GroupQueryMessage;
import com.evletix.chat.socket.SocketMessages.GroupUpdateMessage;
import com.evletix.chat.socket.SocketMessages.HistoryRequest;
import com.evletix.chat.socket.SocketMessages.ListRequest;
import com.evletix.chat.socket.SocketMessages.MemberInfo;
import com.evletix.chat.socket.SocketMessages.MemberListMessage;
import com.evletix.chat.socket.SocketMessages.ProfileMessage;
import com.evletix.chat.socket.SocketMessages.QueryMessage;
import com.evletix.chat.socket.SocketMessages.ReadReceiptMessage;
import com.evletix.chat.socket.SocketMessages.RenameMessage;
import com.evletix.chat.socket.SocketMessages.SendFileMessage;
import com.evletix.chat.socket.SocketMessages.SessionMessage;
import com.evletix.chat.socket.SocketMessages.UserInfoMessage;
import com.evletix.chat.socket.SocketMessages.UserStatusMessage;
import com.evletix.chat.utils.ByteBufferUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.ByteBuffer;

public final class MessageEncoder extends MessageToByteEncoder<Object> {
    @Override
    public final void encode(ChannelHandlerContext channelHandlerContext, Object message, ByteBuf byteBuf) {
        // The type parameter is Object, so Netty hands every outbound object to this encoder and
        // the type check has to happen here.
        if (message instanceof BaseMessage) {
            byte[] byByte=null;
            int nLen;
            ListRequest msg;
            ChatPageRequest chatpageRequest;
            MemberListMessage mlMessage;
            QueryMessage pqm;
            SessionMessage sm;
            HistoryRequest hm;
            RenameMessage rm;
            GroupMessage gm;
            GroupUpdateMessage gum;
            GroupInviteMessage gip;
            BindMessage bm;
            ContactMessage cm;
            GroupQueryMessage gqm;
            GroupMemberMessage mm;
            ProfileMessage pm;
            ReadReceiptMessage lrm;
            UserInfoMessage uim;
            UserStatusMessage usm;
            // messageType alone decides the layout, so a message whose type does not match its
            // class fails at the cast with ClassCastException.
            BaseMessage baseMessage = (BaseMessage) message;
            ByteBuffer buffer = null;
            int cmd;
            // the header length field counts everything after the first 8 bytes
            switch (baseMessage.messageType) {
                // Every case built here sets the length to 8 plus the payload size and allocates
                // length + 8 bytes. For 1000 the payload is one 4-byte userId, so the length is 12
                // and the array 20 bytes. array() returns the whole backing array, so any byte a
                // case does not write stays zero and is sent.
                case 1000:
                    cmd = 1000;
                    nLen = 12;// 4uid + cmd+length
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    // The userId is read from UserManager when the packet is encoded, not from the
                    // message, so whatever value is current at that moment goes out.
                    buffer.put(ByteBufferUtil.intToBytesLE(UserManager.getInstance().userId));//userId
                    byByte = buffer.array();
                    break;
                case 1001:
                    cmd = 1001;
                    nLen = 12 + 4;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(UserManager.getInstance().userId));//userId
                    // A constant 1 follows the userId, making the 8-byte payload that the length
                    // 16 counts.
                    buffer.put(ByteBufferUtil.intToBytesLE(1));
                    byByte = buffer.array();
                    break;
                case 1003:
                    // Layout and length for this type come from PacketEncoder, not from this
                    // switch.
                    byByte = PacketEncoder.buildSendFilePacket((SendFileMessage) baseMessage);
                    break;
                case 1007:
                    cmd = 1007;
                    // Same layout as 1000: a 4-byte userId payload, length 12;
                    // MessageSender.sendLogout queues this type.
                    nLen = 12;// 4uid + cmd+length
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(UserManager.getInstance().userId));//userId
                    byByte = buffer.array();
                    break;
                case 1010:
                    msg=(ListRequest)baseMessage;
                    cmd = msg.messageType;
                    nLen = 12 + 4;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(msg.userId));
                    buffer.put(ByteBufferUtil.intToBytesLE(msg.addressVersion));
                    byByte = buffer.array();
                    break;
                case 2036:
                    chatpageRequest=(ChatPageRequest)baseMessage;
                    cmd = chatpageRequest.messageType;
                    // Four ints make 16 bytes of payload, so the length is 8 + 16 = 24.
                    nLen = 12 + 4 + 4 + 4;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(chatpageRequest.groupId));
                    buffer.put(ByteBufferUtil.intToBytesLE(chatpageRequest.chatId));
                    buffer.put(ByteBufferUtil.intToBytesLE(chatpageRequest.page));
                    buffer.put(ByteBufferUtil.intToBytesLE(chatpageRequest.pageSize));
                    byByte = buffer.array();
                    break;
                case 1014:
                    hm=(HistoryRequest)baseMessage;
                    cmd = hm.messageType;
                    nLen = 12 + 4 + 4;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(hm.userId));
                    buffer.put(ByteBufferUtil.intToBytesLE(hm.groupId));
                    buffer.put(ByteBufferUtil.intToBytesLE(hm.groupVersion));
                    byByte = buffer.array();
                    break;
                case 2019:
                    cm=(ContactMessage) baseMessage;
                    cmd = cm.messageType;
                    // Payload is groupId (4), a 16-byte nickname slot, memberCount (4) and
                    // groupType (4): 28 bytes, so the length is 36 and the array 44 bytes.
                    nLen = 12 + 16 + 4 + 4;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(cm.groupId));
                    ByteBufferUtil.writeFixedString(buffer, cm.groupNick,16);
                    buffer.put(ByteBufferUtil.intToBytesLE(cm.memberCount));
                    buffer.put(ByteBufferUtil.intToBytesLE(cm.groupType));
                    byByte = buffer.array();
                    break;
                case 2049:
                    rm=(RenameMessage) baseMessage;
                    cmd = rm.messageType;
                    // Two ints and a 16-byte name slot make 24 bytes of payload, so the length is
                    // 32.
                    nLen = 12 + 4 + 16;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(rm.groupId));
                    buffer.put(ByteBufferUtil.intToBytesLE(rm.userId));
                    ByteBufferUtil.writeFixedString(buffer, rm.newName,16);
                    byByte = buffer.array();
                    break;
                case 2023:
                    gm=(GroupMessage)baseMessage;
                    cmd = gm.messageType;
                    nLen = 12 + 4 + 4;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(gm.groupId));
                    buffer.put(ByteBufferUtil.intToBytesLE(gm.userId));
                    buffer.put(ByteBufferUtil.intToBytesLE(gm.count));
                    byByte = buffer.array();
                    break;
                case 2029:
                    gum=(GroupUpdateMessage)baseMessage;
                    cmd = gum.messageType;
                    nLen = 12 + 4 + 4;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(gum.groupId));
                    buffer.put(ByteBufferUtil.intToBytesLE(gum.operatorId));
                    buffer.put(ByteBufferUtil.intToBytesLE(gum.action));
                    byByte = buffer.array();
                    break;
                case 2027:
                    gip=(GroupInviteMessage)baseMessage;
                    cmd = gip.messageType;
                    // groupId, a 32-byte name slot and memberId make 40 bytes of payload, so the
                    // length is 48.
                    nLen = 12 + 32 + 4 ;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(gip.groupId));
                    ByteBufferUtil.writeFixedString(buffer, gip.groupName,32);
                    buffer.put(ByteBufferUtil.intToBytesLE(gip.memberId));
                    byByte = buffer.array();
                    break;
                case 2018:
                    bm=(BindMessage)baseMessage;
                    cmd = bm.messageType;
                    nLen = 12 + 4 + 4 ;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(bm.userId));
                    buffer.put(ByteBufferUtil.intToBytesLE(bm.groupId));
                    buffer.put(ByteBufferUtil.intToBytesLE(bm.bindType));
                    byByte = buffer.array();
                    break;
                case 2034:
                    gqm=(GroupQueryMessage)baseMessage;
                    cmd = gqm.messageType;
                    // avatar and notice are dereferenced with no null check, so both must be
                    // non-null for this type.
                    // The notice runs to the end of the packet, so its bytes are counted too.
                    nLen = gqm.avatar.length() + gqm.notice.getBytes().length + 56;
                    // The fixed part is groupId, type, a 32-byte name, ownerId and the avatar
                    // length prefix, 48 bytes, which with the 8 gives the 56. For avatar "a.png"
                    // and notice "hi" the length is 5 + 2 + 56 = 63 and the array 71 bytes.
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(gqm.groupId));
                    buffer.put(ByteBufferUtil.intToBytesLE(gqm.type));
                    ByteBufferUtil.writeFixedString(buffer, gqm.name, 32);
                    buffer.put(ByteBufferUtil.intToBytesLE(gqm.ownerId));
                    // The prefix is avatar.length(), a char count, while getBytes() writes encoded
                    // bytes. The two agree only when every character encodes to one byte, which
                    // the sizing above also relies on.
                    buffer.put(ByteBufferUtil.intToBytesLE(gqm.avatar.length()));
                    buffer.put(gqm.avatar.getBytes());
                    // The notice has no length prefix, so a reader can only find where it ends
                    // from the header length.
                    buffer.put(gqm.notice.getBytes());
                    byByte = buffer.array();
                    break;
                case 2031:
                    mlMessage=(MemberListMessage)baseMessage;
                    int nContent=0;
                    int nTotalLength=0;
                    // Each member takes a 16-byte name, a 32-byte avatar slot, a 4-byte phone
                    // length and the phone bytes; the 12 up front is groupId, page and member
                    // count. With two members whose phones are 11 characters, nContent = 12 + 104
                    // + 22 = 138, the header length is 146 and the array 154 bytes.
                    nContent += ( 4 + 4 + 4 + mlMessage.members.size()*(16 + 32 + 4));

                    for (MemberInfo mi:mlMessage.members){
                        // Phones are counted by chars but written with getBytes(), so each phone
                        // must encode to one byte per character for the size to hold.
                        nContent+=mi.phone.length();
                    }
                    nTotalLength=8+nContent;
                    buffer = ByteBuffer.allocate(nTotalLength + 8);
                    buffer.put(PacketEncoder.buildHeader(mlMessage.messageType, nTotalLength));
                    buffer.put(ByteBufferUtil.intToBytesLE(mlMessage.groupId));
                    buffer.put(ByteBufferUtil.intToBytesLE(mlMessage.page));
                    // members must be non-null. An empty list gives a 12-byte payload with count 0
                    // and no entries.
                    buffer.put(ByteBufferUtil.intToBytesLE(mlMessage.members.size()));
                    for (MemberInfo mi:mlMessage.members){
                        ByteBufferUtil.writeFixedString(buffer, mi.name, 16); //-->name
                        ByteBufferUtil.writeFixedString(buffer, mi.avatarUrl, 32);
                        buffer.put(ByteBufferUtil.intToBytesLE(mi.phone.length()));
                        buffer.put(mi.phone.getBytes());
                    }
                    byByte = buffer.array();
                    break;
                case 2025:
                    mm=(GroupMemberMessage)baseMessage;
                    cmd = mm.messageType;
                    nLen = 12 + ( 4 + 4) ;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(mm.groupId));
                    buffer.put(ByteBufferUtil.intToBytesLE(mm.userId));
                    buffer.put(ByteBufferUtil.intToBytesLE(mm.state));
                    byByte = buffer.array();
                    break;
                case 2009:
                    pqm=(QueryMessage)baseMessage;
                    cmd = pqm.messageType;
                    nLen = 12 + 4 + 4;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(pqm.groupId));
                    buffer.put(ByteBufferUtil.intToBytesLE(pqm.userId));
                    buffer.put(ByteBufferUtil.intToBytesLE(pqm.version));
                    byByte = buffer.array();
                    break;
                case 2021:
                    sm=(SessionMessage)baseMessage;
                    cmd = sm.messageType;
                    // sceneId and a 32-byte sceneName slot make 36 bytes of payload, so the length
                    // is 44.
                    nLen = 12 + 32;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(sm.sceneId));
                    ByteBufferUtil.writeFixedString(buffer, sm.sceneName, 32);
                    byByte = buffer.array();
                    break;
                case 2040:
                    pm=(ProfileMessage)baseMessage;
                    cmd = pm.messageType;
                    // The fixed part is userId, gender, a 32-byte nickname, a 64-byte avatar and
                    // two 4-byte length prefixes, 112 bytes; adding 8 gives the 120 written as 12
                    // + 4 + 32 + 64 + 4 + 4. signature and phone must both be non-null.
                    nLen = 12 + 4 + 32 + 64 + 4 + 4 + pm.signature.getBytes().length + pm.phone.length();
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(pm.userId));
                    buffer.put(ByteBufferUtil.intToBytesLE(pm.gender));
                    ByteBufferUtil.writeFixedString(buffer, pm.nickname, 32);
                    ByteBufferUtil.writeFixedString(buffer, pm.avatar, 64);
                    // The signature is prefixed with its encoded byte count, so this prefix
                    // matches the bytes written after it; the phone prefix below is a char count
                    // instead.
                    buffer.put(ByteBufferUtil.intToBytesLE(pm.signature.getBytes().length));
                    buffer.put(pm.signature.getBytes());
                    buffer.put(ByteBufferUtil.intToBytesLE(pm.phone.length()));
                    buffer.put(pm.phone.getBytes());
                    byByte = buffer.array();
                    break;
                case 2043:
                    lrm=(ReadReceiptMessage)baseMessage;
                    cmd = lrm.messageType;
                    nLen = 12  + 4;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(lrm.toUserId));
                    buffer.put(ByteBufferUtil.intToBytesLE(lrm.fromUserId));
                    byByte = buffer.array();
                    break;
                case 2042:
                    cmd = 2042;
                    nLen = 12  + 32;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    // None of the message's own fields are read: the userId comes from
                    // UserManager, and writeFixedString gets null for the 32-byte slot.
                    buffer.put(ByteBufferUtil.intToBytesLE(UserManager.getInstance().userId));
                    ByteBufferUtil.writeFixedString(buffer, null, 32);
                    byByte = buffer.array();
                    break;
                case 2015:
                    uim=(UserInfoMessage)baseMessage;
                    cmd = uim.messageType;
                    // The fixed part is userId, groupId, flags, the 16-, 32- and 64-byte text
                    // slots and two length prefixes, 132 bytes. The length is therefore 140 plus
                    // email chars plus remark bytes, and email and remark must be non-null.
                    nLen = 12 + 4 + 4 + 16 + 32 + 64 + 4 + uim.email.length() + 4 + uim.remark.getBytes().length;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(uim.userId));
                    buffer.put(ByteBufferUtil.intToBytesLE(uim.groupId));
                    buffer.put(ByteBufferUtil.intToBytesLE(uim.flags));
                    ByteBufferUtil.writeFixedString(buffer, uim.nickname, 16);
                    ByteBufferUtil.writeFixedString(buffer, uim.avatar, 32);
                    ByteBufferUtil.writeFixedString(buffer, uim.phone, 64);
                    // email is prefixed by its char count and remark by its byte count, the same
                    // mix as the profile case.
                    buffer.put(ByteBufferUtil.intToBytesLE(uim.email.length()));
                    buffer.put(uim.email.getBytes());
                    buffer.put(ByteBufferUtil.intToBytesLE(uim.remark.getBytes().length));
                    buffer.put(uim.remark.getBytes());

                    byByte = buffer.array();
                    break;
                case 2046:
                    usm=(UserStatusMessage)baseMessage;
                    cmd = usm.messageType;
                    // userId, a 32-byte status slot and status make 40 bytes of payload, so the
                    // length is 48.
                    nLen = 12 + 32 + 4;
                    buffer = ByteBuffer.allocate(nLen + 8);
                    buffer.put(PacketEncoder.buildHeader(cmd, nLen));
                    buffer.put(ByteBufferUtil.intToBytesLE(usm.userId));
                    ByteBufferUtil.writeFixedString(buffer, usm.statusText, 32);
                    buffer.put(ByteBufferUtil.intToBytesLE(usm.status));
                    byByte = buffer.array();
                    break;
                // Unrecognised types leave byByte null, so nothing is written for them.
                default:

                    break;
            }
         if (byByte==null)
             return;
            byteBuf.writeBytes(byByte);
        } else {
            // Objects other than BaseMessage are logged and dropped without writing anything.
            Log.i(MessageEncoder.class.getSimpleName(), "类型不对");
            return;
        }
    }
}
