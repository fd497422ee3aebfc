/*
 * Models one entry in the contact and recent-chat lists: a friend or, through GroupItem, a group.
 * Its helpers pick a display name, a last-message preview and a friendly time text.
 */
package com.evletix.chat.talk;

import com.evletix.chat.utils.DateUtil;
import com.evletix.chat.utils.ExpressUtil;

import java.io.Serializable;

public class ChatItem implements Serializable {

    protected int type = 0;
    public int chatId = -1;
    public int groupId = -1;
    public int chatMode = 1;
    public boolean muted = false;
    public String name = null;
    public String nickname = null;
    public String avatar = null;
    public String lastMessage = null;
    public int unreadCount = 0;
    public long timestamp = 0;
    public String sortKey = null;
    public String phoneNumber = null;
    public String extraData = null;
    public int showNickname = 1;

    private String timeText = null;

    public ChatItem() {
    }

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /**
     * The literal text "NULL" is stored as null, so getDisplayName falls back to the name or the
     * id instead of showing it.
     */
    public final void setNickname(String s) {
        if (s == null) {
            nickname = s;
        } else if (s.equals("NULL")) {
            nickname = null;
        } else {
            nickname = s;
        }
    }

    /**
     * Image and voice messages get a fixed bracketed placeholder instead of their file path.
     */
    public final void setLastMessageFor(String content, int type) {
        if (type == ChatMessage.TYPE_IMAGE) {
            lastMessage = "[图片]";
        } else if (type == ChatMessage.TYPE_VOICE) {
            lastMessage = "[语音]";
        } else {
            lastMessage = content;
        }
    }

    /**
     * Reads ChatManager.emojiNames, so loadEmojiNames must have run first. An emoji key is shown
     * as its extracted text in brackets.
     */
    public final String getDisplayLastMessage() {
        if (ChatManager.emojiNames.containsKey(lastMessage)) {
            return "[" + ExpressUtil.extractText(lastMessage) + "]";
        }
        return lastMessage;
    }

    /**
     * dateStr must be all digits, since Long.parseLong throws otherwise. timeText is derived from
     * the same string.
     */
    public final void setTimestamp(String dateStr) {
        timestamp = Long.parseLong(dateStr);
        timeText = DateUtil.getFriendlyDate(dateStr);
    }

    public final String getDisplayName() {
        if (nickname != null && nickname.length() > 0) {
            return nickname;
        }
        if (name != null && name.length() > 0) {
            return name;
        }
        // Example: with no nickname or name, chatId -1 and groupId 7 give "7".
        return Integer.toString(chatId > 0 ? chatId : groupId);
    }
}
