/*
 * Holds the plain data classes that carry socket traffic between the network layer and the chat
 * code. All of them except MemberInfo extend BaseMessage, so they share one messageType code and
 * Java serializability. Some set a fixed code in their constructor, and the rest keep -1 until
 * whoever fills them assigns one. List fields start as empty ArrayLists, so callers can add to
 * them or iterate them without a null check. The classes have no behavior beyond these defaults.
 */
package com.evletix.chat.socket;

import com.evletix.chat.talk.ChatItem;
import com.evletix.chat.talk.ChatMessage;
import com.evletix.chat.talk.GroupItem;
import com.evletix.chat.talk.VerificationMessage;

import java.io.Serializable;
import java.util.ArrayList;

public final class SocketMessages {

    /**
     * Being Serializable here makes every subclass serializable. Their list fields serialize their
     * elements too, so element types such as MemberInfo must also be Serializable.
     */
    public static class BaseMessage implements Serializable {
        /**
         * -1 marks a message whose type code has not been set. Subclass constructors overwrite it.
         */
        public int messageType = -1;
    }

    /**
     * This class and the other classes that only carry results define no constructor, so a new
     * instance reports -1 until a caller assigns a code.
     */
    public static final class KickMessage extends BaseMessage {
        public int resultCode;
    }

    public static final class TokenMessage extends BaseMessage {
        public int resultCode;
    }

    public static final class RoomInfo extends BaseMessage {
        public int resultCode;
        public int version;
    }

    public static final class RoomStatus extends BaseMessage {
        public int resultCode;
        public int memberId;
        public int role;
    }

    public static final class PairMessage extends BaseMessage {
        public int resultCode;
        public int toId;
    }

    /**
     * Carries loose fields as well as a ChatMessage reference. Here message starts null, unlike in
     * MessageHolder, which creates one up front.
     */
    public static final class MessagePacket extends BaseMessage {
        public int memberId;
        public String content;
        public int status;
        public String groupName;
        public ChatMessage message;
        public int groupId;
    }

    public static final class PongMessage extends BaseMessage {
        public int resultCode;
    }

    public static final class PingMessage extends BaseMessage {
        public int resultCode;
    }

    public static final class AckMessage extends BaseMessage {
        public int resultCode;
    }

    /**
     * Type code 1002 is fixed at construction. messages starts empty, and nothing in this class
     * ties messageCount to its size.
     */
    public static final class CreateGroupMessage extends BaseMessage {
        public String address;
        public int port;
        public int messageCount;
        public String groupNotice;
        public int resultCode;
        public ArrayList<ChatMessage> messages = new ArrayList<>();

        public CreateGroupMessage() {
            messageType = 1002;
        }
    }

    /**
     * buildSendFilePacket reads only the message field and writes the literal 1003 into its header
     * instead of this messageType, so changing one does not change the other.
     */
    public static final class SendFileMessage extends BaseMessage {
        /**
         * Must be non-null before encoding, because buildSendFilePacket reads its type, content,
         * ids and createTime.
         */
        public ChatMessage message;

        public SendFileMessage() {
            messageType = 1003;
        }
    }

    /**
     * message is created together with the holder, so callers can fill its fields directly without
     * assigning one first.
     */
    public static final class MessageHolder extends BaseMessage {
        public ChatMessage message = new ChatMessage();
    }

    public static final class RelationMessage extends BaseMessage {
        public int resultCode;
        public int messageId;
    }

    public static final class ChatGroupMessage extends BaseMessage {
        public int groupId;
        public ArrayList<ChatItem> chats = new ArrayList<>();
    }

    public static final class CountMessage extends BaseMessage {
        public int totalCount;
        public int resultCode;
    }

    public static final class BindMessage extends BaseMessage {
        public int bindType;
        public int groupId;
        public int userId;

        public BindMessage() {
            messageType = 2018;
        }
    }

    public static final class RenameMessage extends BaseMessage {
        public int groupId;
        public int userId;
        public String newName;

        public RenameMessage() {
            messageType = 2049;
        }
    }

    public static final class UserListReply extends BaseMessage {
        public ArrayList<VerificationMessage> users = new ArrayList<>();
    }

    public static final class UserGroupMessage extends BaseMessage {
        public int resultCode;
        public int groupId;
    }

    public static final class ResultMessage extends BaseMessage {
        public int resultCode;
    }

    /**
     * Has the same single users list as UserListReply but is a separate class. With no type code
     * set, only the class tells the two apart until messageType is assigned.
     */
    public static final class UserListMessage extends BaseMessage {
        public ArrayList<VerificationMessage> users = new ArrayList<>();
    }

    public static final class ReplyMessage extends BaseMessage {
        public int replyCode;
    }

    /**
     * Same fields as ChatSyncMessage plus groupId.
     */
    public static final class GroupSyncMessage extends BaseMessage {
        public int groupId;
        public int resultCode;
        public int version;
        public ArrayList<ChatItem> chats = new ArrayList<>();
        public ArrayList<GroupItem> groups = new ArrayList<>();

        /**
         * The code 2010, against 1011 for ChatSyncMessage, is what tells these two otherwise
         * matching shapes apart.
         */
        public GroupSyncMessage() {
            messageType = 2010;
        }
    }

    public static final class ChatSyncMessage extends BaseMessage {
        public int resultCode;
        public int version;
        public ArrayList<ChatItem> chats = new ArrayList<>();
        public ArrayList<GroupItem> groups = new ArrayList<>();

        public ChatSyncMessage() {
            messageType = 1011;
        }
    }

    /**
     * Not final, unlike its siblings, because ExtendedListMessage extends it. It sets no type code
     * of its own.
     */
    public static class ChatListMessage extends BaseMessage {
        public int groupId;
        public int chatId;
        public int total;
        public ArrayList<ChatItem> chats = new ArrayList<>();
    }

    /**
     * Inherits groupId, chatId, total and chats. It adds resultCode and extraCount.
     */
    public static final class ExtendedListMessage extends ChatListMessage {
        public int resultCode;
        public int extraCount;
    }

    public static final class CountResultMessage extends BaseMessage {
        public int resultCode;
    }

    /**
     * chats is typed as ChatItem, so GroupItem objects fit in it too.
     */
    public static final class GroupListMessage extends BaseMessage {
        public int resultCode;
        public ArrayList<ChatItem> chats = new ArrayList<>();
    }

    /**
     * Code 2036. page and pageSize have no defaults of their own, so both start at 0 until set.
     */
    public static final class ChatPageRequest extends BaseMessage {
        public int groupId;
        public int chatId;
        public int page;
        public int pageSize;

        public ChatPageRequest() {
            messageType = 2036;
        }
    }

    /**
     * Code 2031. members holds MemberInfo entries, which are not messages themselves.
     */
    public static final class MemberListMessage extends BaseMessage {
        public int groupId;
        public int page;
        public ArrayList<MemberInfo> members = new ArrayList<>();

        public MemberListMessage() {
            messageType = 2031;
        }
    }

    /**
     * Used only as a list element. It has no messageType and implements Serializable itself so
     * that a MemberListMessage can serialize its members.
     */
    public static final class MemberInfo implements Serializable {
        public String name;
        public String avatarUrl;
        public String phone;
    }

    public static final class UserInfoMessage extends BaseMessage {
        public int userId;
        public int groupId;
        public int flags;
        public String nickname;
        public String avatar;
        public String phone;
        public String email;
        public String remark;

        public UserInfoMessage() {
            messageType = 2015;
        }
    }

    public static final class GroupQueryMessage extends BaseMessage {
        public int groupId;
        public int ownerId;
        public String avatar;
        public int type;
        public String name;
        public String notice;

        public GroupQueryMessage() {
            messageType = 2034;
        }
    }

    /**
     * Code 2019. groupNick is stored as given, with none of the "NULL" filtering that
     * ChatItem.setNickname applies.
     */
    public static final class ContactMessage extends BaseMessage {
        public int groupId;
        public String groupNick;
        public int groupType;
        public int memberCount;

        public ContactMessage() {
            messageType = 2019;
        }
    }

    /**
     * Code 2009. Its userId, groupId and version default to 0, unlike the ids in ChatItem, which
     * default to -1.
     */
    public static final class QueryMessage extends BaseMessage {
        public int userId;
        public int groupId;
        public int version;

        public QueryMessage() {
            messageType = 2009;
        }
    }

    public static final class ListRequest extends BaseMessage {
        public int addressVersion;
        public int userId;

        public ListRequest() {
            messageType = 1010;
        }
    }

    /**
     * Carries nothing but its code, 1000.
     */
    public static final class SyncRequest extends BaseMessage {
        public SyncRequest() {
            messageType = 1000;
        }
    }

    public static final class HistoryRequest extends BaseMessage {
        public int userId;
        public int groupId;
        public int groupVersion;

        public HistoryRequest() {
            messageType = 1014;
        }
    }

    public static final class ProfileMessage extends BaseMessage {
        public int userId;
        public int gender;
        public String nickname;
        public String avatar;
        public String signature;
        public String phone;

        public ProfileMessage() {
            messageType = 2040;
        }
    }

    public static final class UserStatusMessage extends BaseMessage {
        public int userId;
        public int status;
        public String statusText;

        public UserStatusMessage() {
            messageType = 2046;
        }
    }

    public static final class ReadReceiptMessage extends BaseMessage {
        public int fromUserId;
        public int toUserId;

        public ReadReceiptMessage() {
            messageType = 2043;
        }
    }

    public static final class SessionMessage extends BaseMessage {
        public int sceneId;
        public String sceneName;

        public SessionMessage() {
            messageType = 2021;
        }
    }

    public static final class GroupMessage extends BaseMessage {
        public int groupId;
        public int userId;
        public int count;

        public GroupMessage() {
            messageType = 2023;
        }
    }

    public static final class GroupMemberMessage extends BaseMessage {
        public int groupId;
        public int userId;
        public int state;

        public GroupMemberMessage() {
            messageType = 2025;
        }
    }

    public static final class GroupInviteMessage extends BaseMessage {
        public int memberId;
        public int groupId;
        public String groupName;

        public GroupInviteMessage() {
            messageType = 2027;
        }
    }

    public static final class GroupUpdateMessage extends BaseMessage {
        public int operatorId;
        public int action;
        public int groupId;

        public GroupUpdateMessage() {
            messageType = 2029;
        }
    }

    public static final class DeviceMessage extends BaseMessage {
        public int deviceType;
    }

    public static final class EventMessage extends BaseMessage {
        public int errorCode;
    }

    /**
     * Sets no type code, unlike SendFileMessage, whose code is fixed at 1003.
     */
    public static final class FileMessage extends BaseMessage {
        public int fileType;
        public int fileId;
        public String fileUrl;
        public int fileSize;
    }

    /**
     * serverTime is kept as text, the same as ChatMessage.createTime.
     */
    public static final class NoticeMessage extends BaseMessage {
        public int resultCode;
        public String serverTime;
    }

    public static final class JoinMessage extends BaseMessage {
        public int resultCode;
    }
}
