/*
 * Reads and writes the chat database through a ChatDbHelper: friend rows, groups and their
 * members, chat history, recent conversations and verification messages. One shared instance comes
 * from getInstance, and every method works on its public dbHelper field, which starts null and is
 * set back to null by close(). Most readers follow the same steps: query a cursor, return early
 * when it is null or has no first row, look up column indexes by name, copy each row into a
 * ChatItem, GroupItem, ChatMessage or VerificationMessage, and close the cursor. Methods that
 * guard on dbHelper return null, false or nothing while it is null; the others call it directly,
 * so it must be set before they run.
 */
package com.evletix.chat.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.evletix.chat.activity2.UserManager;
import com.evletix.chat.utils.FileUtil;
import com.evletix.chat.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天数据库管理类
 */
public final class DbManager
{
    // ------------------------------------------------------------------------
    // Member variables

    private	static	DbManager	instance	= null;
    /**
     * Public and left null by the constructor; it must be assigned before use, and close() resets
     * it.
     */
    public ChatDbHelper	dbHelper = null;
    /**
     * Stored by the constructor; no method here reads it.
     */
    Context			context = null;

    // ------------------------------------------------------------------------
    // Public interfaces

    /**
     * 获取聊天数据库管理类的唯一实例
     * @param context
     * @return
     */
    public static DbManager getInstance(Context context)
    {
        // The first call creates the instance and keeps its context; later calls return that
        // instance and ignore their argument.
        if (instance != null)
        {
            return instance;
        }
        instance = new DbManager(context);
        return instance;
    }

    /**
     * 关闭数据库
     */
    public final void close()
    {
        if (dbHelper != null)
        {
            // After the helper is closed the field is nulled, so later calls take the null-helper
            // paths and a second close() does nothing.
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * 获取好友
     * @param id
     * @param groupId
     * @return
     */
    public final ChatItem getFriend(int id, int groupId)
    {
        if (dbHelper == null)
        {
            return null;
        }

        // Both user_id and group_id must match; only the first matching row is read.
        String[] args = {Integer.toString(id),Integer.toString(groupId)};
        Cursor cursor = dbHelper.queryFriends("user_id=? and group_id=?", args);
        if (cursor == null)
        {
            Log.i("DbManager", "can not find friend");
            return null;
        }

        // No matching row gives null, the same result as a missing helper or cursor.
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return null;
        }

        int chatModeColumnIndex = cursor.getColumnIndex("chat_mode");//聊天类型
        int nicknameColumnIndex = cursor.getColumnIndex("nicname");//昵称
        int markNameColumnIndex = cursor.getColumnIndex("mark_name");//备注
        int unreadCountColumnIndex = cursor.getColumnIndex("msg_unread_count");//未读数量
        int avatarColumnIndex = cursor.getColumnIndex("user_icon");//头像
        int typeColumnIndex = cursor.getColumnIndex("friend_type");//类型
        int extraColumnIndex = cursor.getColumnIndex("telephone_number");//附加

        // nicname becomes name, mark_name goes through setNickname, and telephone_number becomes
        // phoneNumber.
        ChatItem friend = new ChatItem();
        friend.chatId = id;
        friend.groupId = groupId;
        friend.chatMode = cursor.getInt(chatModeColumnIndex);
        friend.name = cursor.getString(nicknameColumnIndex);
        friend.setNickname(cursor.getString(markNameColumnIndex));
        friend.unreadCount = cursor.getInt(unreadCountColumnIndex);
        friend.avatar = cursor.getString(avatarColumnIndex);
        friend.setType(cursor.getInt(typeColumnIndex));
        friend.phoneNumber = cursor.getString(extraColumnIndex);
        cursor.close();
        return friend;
    }

    /**
     * 删除同步中去掉的联系人(好友或群)的会话排序项和聊天记录
     */
    public final void deleteConversation(ChatItem item)
    {
        if (dbHelper == null)
        {
            return;
        }
        // The sort entry is removed first, then the chat history for the same chatId and groupId
        // pair.
        dbHelper.deleteSortEntry(item);
        dbHelper.deleteChatHistory(item.chatId, item.groupId);
    }

    /**
     * 保存群
     * @param group
     */
    public final void saveGroup(GroupItem group)
    {
        if (dbHelper == null)
        {
            return;
        }

        // A group already stored only gets update_flag set to 1; its state, master and version
        // columns are not rewritten here.
        if (dbHelper.isGroupExists(group.groupId))
        {
            ContentValues content = new ContentValues();
            String[] args = {Integer.toString(group.groupId)};
            content.put("update_flag", Integer.toString(1));
            dbHelper.database.update("tgroup", content, "group_id=?", args);
        }
        else
        {
            boolean ret = true;
            ContentValues content = new ContentValues();
            // A new group row stores every field as a string, with update_flag 1 and show_nicname
            // 0.
            content.put("group_id", Integer.toString(group.groupId));
            content.put("group_state", Integer.toString(group.groupState));
            content.put("group_master", Integer.toString(group.masterId));
            content.put("version", Integer.toString(group.version));
            content.put("update_flag", Integer.toString(1));
            content.put("show_nicname", Integer.toString(0));
            // SQLiteDatabase.insert returns -1 on failure, so ret is false only when the row was
            // not written.
            ret = dbHelper.database.insert("tgroup", null, content) != -1L;
            if (!ret)
            {
                // A failed insert only shows a toast; the group's friend row and its members are
                // still saved below.
                ToastUtil.showToast("插入数据库失败");
            }
        }

        // The group itself is also written as a friend row, besides its tgroup row.
        dbHelper.saveFriend(group);

        // Each member gets a membership row and either a new friend row or fields loaded from the
        // stored one, through saveFriend.
        for (int i = 0; i < group.members.size(); i++)
        {
            ChatItem member = group.getMemberAt(i);
            saveFriend(group.groupId, member);
        }
    }

    /**
     * 同步群
     * @param group
     */
    public final void syncGroup(GroupItem group)
    {
        // dbHelper is used without a null check, so this method needs it set. The first step
        // clears update_flag on every member row of this group, before the current members are
        // saved again below.
        String[] memberArgs = {Integer.toString(group.groupId)};
        ContentValues memberContent = new ContentValues();
        memberContent.put("update_flag", Integer.toString(0));
        dbHelper.database.update("tgroupmember", memberContent, "group_id=?", memberArgs);

        // version and group_master are written in two separate updates; both set update_flag to 1.
        ContentValues versionContent = new ContentValues();
        String[] versionArgs = {Integer.toString(group.groupId)};
        versionContent.put("version", Integer.toString(group.version));
        versionContent.put("update_flag", Integer.toString(1));
        dbHelper.database.update("tgroup", versionContent, "group_id=?", versionArgs);

        ContentValues masterContent = new ContentValues();
        String[] masterArgs = {Integer.toString(group.groupId)};
        masterContent.put("group_master", Integer.toString(group.masterId));
        masterContent.put("update_flag", Integer.toString(1));
        dbHelper.database.update("tgroup", masterContent, "group_id=?", masterArgs);

        for (int i = 0; i < group.members.size(); i++)
        {
            ChatItem member = group.getMemberAt(i);
            saveFriend(group.groupId, member);
        }

        // Each user_id this cursor yields is removed from the group in the loop below; a null
        // cursor ends the method with nothing removed.
        Cursor cursor = dbHelper.queryGroupMembersPendingUpdate(group.groupId);
        if (cursor == null)
        {
            return;
        }

        List<Integer> idList = new ArrayList<Integer>();
        final int groupMemberUserIdColIdx = cursor.getColumnIndex("user_id");
        do
        {
            idList.add(cursor.getInt(groupMemberUserIdColIdx));
        }
        while (cursor.moveToNext());
        cursor.close();
        cursor = null;

        int userId = UserManager.getInstance().userId;
        // id is unboxed, so the test compares values. For pending ids [5, me, 9], member 5 is
        // deleted, then the whole group and its members are deleted and the loop stops before 9.
        for (Integer id : idList)
        {
            if (id == userId)
            {
                dbHelper.deleteGroupAndMembers(group.groupId);
                break;
            }
            dbHelper.deleteGroupMember(group.groupId, id);
        }
    }

    /**
     * 保存好友
     * @param groupId
     * @param item
     */
    private void saveFriend(int groupId, ChatItem item)
    {
        if (dbHelper == null)
        {
            return;
        }
        // The membership row is written first, whatever the friend state.
        dbHelper.saveGroupMember(groupId, item.chatId);
        // A user who is not a private friend is stored as type 1; an existing private friend is
        // not rewritten, and instead the item is filled from the stored row.
        if (!dbHelper.isPrivateFriend(item.chatId))
        {
            item.setType(1);
            dbHelper.saveFriend(item);
        }
        else
        {
            loadFriendDetails(item);
        }
    }

    /**
     * 读取好友通讯录列表
     * @param list
     * @return
     */
    public final boolean loadFriends(List<ChatItem> list)
    {
        if (dbHelper == null)
        {
            return false;
        }

        // Each private friend's user_id is looked up again in the friend table, and matching rows
        // are appended to list by queryFriends.
        Cursor friendCursor = dbHelper.queryPrivateFriendsList();
        if (friendCursor == null)
        {
            return false;
        }

        // 空列表
        if (!friendCursor.moveToFirst())
        {
            friendCursor.close();
            // With no private friends the list is left as it was and false is returned.
            return false;
        }

        // The lookup always uses group_id -1, so only friend rows stored with that group id are
        // found.
        int groupId = -1;
        int userId = 0;
        int userIdCol = friendCursor.getColumnIndex("user_id");
        do {
            userId = friendCursor.getInt(userIdCol);
            String[] args = {Integer.toString(groupId), Integer.toString(userId)};
            // queryFriends' result is ignored, so true is returned once any private friend row
            // exists, even if nothing was added.
            queryFriends(list, "group_id=? and user_id=?", args);
        }
        while (friendCursor.moveToNext());

        friendCursor.close();
        friendCursor = null;

        return true;
    }

    /**
     * 查询好友
     * @param list
     * @param where
     * @param whereArgs
     * @return
     */
    final boolean queryFriends(List<ChatItem> list, String where, String[] whereArgs)
    {
        if (dbHelper == null)
        {
            return false;
        }
        Cursor cursor = dbHelper.queryFriends(where, whereArgs);
        if (cursor == null)
        {
            Log.i("DbManager", "can not find friend");
            return false;
        }

        // 空列表
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return false;
        }

        // Returns false for a missing helper, a null cursor or no rows; otherwise true, even when
        // no row passed the type filter.
        ChatItem friend = null;
        int userIdColIdx = cursor.getColumnIndex("user_id");
        int groupIdColIdx = cursor.getColumnIndex("group_id");
        int chatModeColIdx = cursor.getColumnIndex("chat_mode");
        int nicknameColIdx = cursor.getColumnIndex("nicname");
        int markNameColIdx = cursor.getColumnIndex("mark_name");
        int unreadCountColIdx = cursor.getColumnIndex("msg_unread_count");
        int avatarColIdx = cursor.getColumnIndex("user_icon");
        int friendTypeColIdx = cursor.getColumnIndex("friend_type");
        int extraColIdx = cursor.getColumnIndex("telephone_number");

        do
        {
            int type = cursor.getInt(friendTypeColIdx);
            // Only rows whose friend_type is 0 are added; other types are skipped.
            if (type == 0)
            {
                // A negative user_id makes a GroupItem, zero or more a ChatItem; for example, -3
                // gives a GroupItem.
                if (cursor.getInt(userIdColIdx) >= 0)
                {
                    friend = new ChatItem();
                }
                else
                {
                    friend = new GroupItem();
                }
                friend.chatId = cursor.getInt(userIdColIdx);
                friend.groupId = cursor.getInt(groupIdColIdx);
                friend.chatMode = cursor.getInt(chatModeColIdx);
                friend.name = cursor.getString(nicknameColIdx);
                friend.setNickname(cursor.getString(markNameColIdx));
                friend.unreadCount = cursor.getInt(unreadCountColIdx);
                friend.avatar = cursor.getString(avatarColIdx);
                friend.setType(type);
                friend.phoneNumber = cursor.getString(extraColIdx);
                list.add(friend);
            }
        }
        while (cursor.moveToNext());

        cursor.close();
        return true;
    }

    /**
     * 加载好友明细
     * @param friend
     */
    private void loadFriendDetails(ChatItem friend)
    {
        if (dbHelper == null)
        {
            return;
        }

        // The lookup uses the item's own chatId and groupId; with no matching row the item is left
        // unchanged.
        String[] args = {Integer.toString(friend.chatId), Integer.toString(friend.groupId)};
        Cursor cursor = dbHelper.queryFriends("user_id=? and group_id=?", args);
        if (cursor == null)
        {
            Log.i("DbManager", "can not find friend");
            return;
        }

        if (!cursor.moveToFirst())
        {
            cursor.close();
            return;
        }

        final int chatModeColIdx = cursor.getColumnIndex("chat_mode");
        final int nicknameColIdx = cursor.getColumnIndex("nicname");
        final int markNameColIdx = cursor.getColumnIndex("mark_name");
        final int unreadCountColIdx = cursor.getColumnIndex("msg_unread_count");
        final int avatarColIdx = cursor.getColumnIndex("user_icon");
        final int typeColIdx = cursor.getColumnIndex("friend_type");
        final int extraColIdx = cursor.getColumnIndex("telephone_number");
        // Every stored field except chatId and groupId overwrites the item's current value.
        friend.chatMode = cursor.getInt(chatModeColIdx);
        friend.name = cursor.getString(nicknameColIdx);
        friend.setNickname(cursor.getString(markNameColIdx));
        friend.unreadCount = cursor.getInt(unreadCountColIdx);
        friend.avatar = cursor.getString(avatarColIdx);
        friend.setType(cursor.getInt(typeColIdx));
        friend.phoneNumber = cursor.getString(extraColIdx);
        cursor.close();
    }

    /**
     * 保存聊天内容
     * @param msg
     * @return
     */
    public final int insertMessage(ChatMessage msg)
    {
        // dbHelper is used without a null check; the helper's long result is narrowed to int.
        long ret = dbHelper.insertChatMessage(msg);
        return (int)ret;
    }

    /**
     * 获取未读数量
     * @param userId
     * @param groupId
     * @return
     */
    public final int getUnreadCount(int userId, int groupId)
    {
        // dbHelper is used without a null check, so it must be set.
        return dbHelper.getUnreadCount(userId, groupId);
    }

    /**
     * 加载聊天记录
     * @param userId
     * @param groupId
     * @param offset
     * @return
     */
    public final List<ChatMessage> loadChatHistory(int userId, int groupId, int offset)
    {
        if (dbHelper == null)
        {
            return null;
        }

        Cursor cursor = dbHelper.queryChatHistory(userId, groupId, offset);
        if (cursor == null)
        {
            Log.i("DbManager", "can not find chat histroy");
            return null;
        }

        // No rows gives null, not an empty list, so callers see null both here and for a missing
        // helper.
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return null;
        }

        List<ChatMessage> list = new ArrayList<ChatMessage>();
        ChatMessage msg = null;
        String content = null;

        final int idColIdx = cursor.getColumnIndex("_id");
        final int timeColIndex = cursor.getColumnIndex("chat_time");
        final int stateColIdx = cursor.getColumnIndex("msg_isrecv");
        final int typeColIdx = cursor.getColumnIndex("chat_type");
        final int dataColIdx = cursor.getColumnIndex("chat_data");
        final int msgStateColIdx = cursor.getColumnIndex("msg_state");
        final int msgSendStateColIdx = cursor.getColumnIndex("msg_send_state");
        final int userIdColIdx = cursor.getColumnIndex("user_id");

        do
        {
            content = cursor.getString(dataColIdx);
            int msgType = cursor.getInt(typeColIdx);

            // 图像或语音文件丢失, 忽略此消息
            if ((msgType == ChatMessage.TYPE_IMAGE || msgType == ChatMessage.TYPE_VOICE)
                    && !FileUtil.isFileExists(content))
            {
                // continue in a do-while still runs moveToNext, so the scan goes on with the next
                // row.
                continue;
            }

            msg = new ChatMessage();
            // Column mapping: userId takes user_id, id takes _id, sendState takes
            // msg_send_state, recvState takes msg_isrecv, and groupId takes the groupId argument.
            msg.userId = cursor.getInt(userIdColIdx);
            // groupId comes from the argument, not from a column.
            msg.groupId = groupId;
            msg.id = cursor.getInt(idColIdx);
            msg.sendState = cursor.getInt(msgSendStateColIdx);
            msg.recvState = cursor.getInt(stateColIdx);
            msg.createTime = cursor.getString(timeColIndex);
            msg.type = msgType;

            msg.setContent(content);
            msg.playState = cursor.getInt(msgStateColIdx);
            // Inserting at index 0 reverses the cursor's row order in the returned list.
            list.add(0, msg);
        }
        while (cursor.moveToNext());
        cursor.close();

        // A message shows its time when it lies at least 300 chat_time units from the last message
        // that showed one.
        final int interval = 5 * 60;
        long lasttime = 0, thistime = 0;
        for (int i = 0; i < list.size(); i++)
        {
            msg = list.get(i);
            // createTime must be numeric, or Long.parseLong throws NumberFormatException. For
            // times 1000, 1200, 1350: 1000 shows (distance from 0), 1200 does not (200), and 1350
            // shows (350, measured from 1000).
            thistime = Long.parseLong(msg.createTime);
            if (Math.abs(thistime - lasttime) >= interval)
            {
                msg.showTime = true;
                lasttime = thistime;
            }
        }

        return list;
    }

    /**
     * 加载登录用户的最近联系人
     * @param friends
     * @return
     */
    public final boolean loadRecentContacts(List<ChatItem> friends)
    {
        Cursor cursor = null;
        Cursor chatCursor = null;
        try
        {
            if (dbHelper != null)
            {
                // Each sort row gives a user_id, group_id and chat_time; its friend row supplies
                // the name fields and tchat supplies the last message.
                cursor = dbHelper.queryLatestSort();
                if (cursor == null)
                {
                    Log.i("DbManager", "no history message");
                    return false;
                }
                if (!cursor.moveToFirst())
                {
                    cursor.close();
                    return false;
                }

                int userIdColIdx = cursor.getColumnIndex("user_id");
                final int groupIdColIdx = cursor.getColumnIndex("group_id");
                final int timeColIdx = cursor.getColumnIndex("chat_time");
                ChatItem item = null;
                int type;

                do
                {
                    // A group_id of 0 or less makes a ChatItem; a positive one makes a GroupItem.
                    boolean isIndividual = (cursor.getInt(groupIdColIdx) <= 0);
                    if (isIndividual)
                    {
                        item = new ChatItem();
                    }
                    else
                    {
                        item = new GroupItem();
                    }
                    item.chatId = cursor.getInt(userIdColIdx);
                    item.groupId = cursor.getInt(groupIdColIdx);

                    String[] queryArgs = {Integer.toString(item.chatId), Integer.toString(item.groupId)};
                    Cursor candidate = dbHelper.queryFriends("user_id=? and group_id=?", queryArgs);
                    if (!candidate.moveToFirst())
                    {
                        candidate.close();
                        // A recent chat with no friend row is skipped; the scan goes on.
                        continue;
                    }

                    int nicknameColIdx = candidate.getColumnIndex("nicname");
                    int markNameColIdx = candidate.getColumnIndex("mark_name");
                    int avatarColIdx = candidate.getColumnIndex("user_icon");

                    item.name = candidate.getString(nicknameColIdx);
                    item.setNickname(candidate.getString(markNameColIdx));
                    item.avatar = candidate.getString(avatarColIdx);
                    candidate.close();
                    boolean messageFound = false;
                    // Group chats take the latest message whose msg_isrecv is not
                    // RECV_STATE_TIP. One-to-one chats take the latest message for that user
                    // and group.
                    if (item.groupId > 0)
                    {
                        // 群聊取最近一条消息
                        String[] chatArgs = {Integer.toString(item.groupId), Integer.toString(ChatMessage.RECV_STATE_TIP)};
                        // The values are bound through ? placeholders in rawQuery, not joined into
                        // the SQL text.
                        String sql = new StringBuilder("select * from tchat where ")
                                .append("group_id=? and msg_isrecv<>?").append(" order by chat_time desc limit 1")
                                .toString();
                        chatCursor = dbHelper.database.rawQuery(sql, chatArgs);
                    }
                    else
                    {
                        String[] chatArgs = {Integer.toString(item.chatId), Integer.toString(item.groupId)};
                        String sql = new StringBuilder("select * from tchat where ").append("user_id=? and group_id=?")
                                .append(" order by chat_time desc limit 1").toString();
                        chatCursor = dbHelper.database.rawQuery(sql, chatArgs);
                    }
                    // On a fresh cursor, moveToNext moves to the first row, so this is true only
                    // when some message matched.
                    if (chatCursor.moveToNext())
                    {
                        type = chatCursor.getInt(chatCursor.getColumnIndex("chat_type"));
                        item.setLastMessageFor(chatCursor.getString(chatCursor.getColumnIndex("chat_data")), type);
                        item.setTimestamp(chatCursor.getString(chatCursor.getColumnIndex("chat_time")));
                        messageFound = true;
                        chatCursor.close();
                        chatCursor = null;
                    }
                    if (!messageFound)
                    {
                        // With no message, the item's time falls back to the sort row's chat_time.
                        chatCursor.close();
                        chatCursor = null;
                        item.setTimestamp(cursor.getString(timeColIdx));
                    }
                    friends.add(item);
                }
                while (cursor.moveToNext());

                cursor.close();
                return true;
            }
        }
        catch (Exception ex)
        {
            // Any exception logs, closes both open cursors and returns false; items already added
            // to friends stay there.
            Log.e("DbManager", "load recent contacts failed", ex);
            if (cursor != null)
            {
                cursor.close();
            }
            if (chatCursor != null)
            {
                chatCursor.close();
            }
        }

        // Also reached when dbHelper is null.
        return false;
    }

    /**
     * 更新未读数量
     * @param userId
     * @param groupId
     * @param unreadCount
     */
    public final void updateUnreadCount(int userId, int groupId, int unreadCount)
    {
        // dbHelper is used without a null check, so it must be set.
        dbHelper.updateUnreadCount(userId, groupId, unreadCount);
    }

    /**
     * 读取验证消息
     * @return
     */
    public final List<VerificationMessage> loadVerifications()
    {
        if (dbHelper == null)
        {
            return null;
        }
        // Rows come back highest msg_id first.
        Cursor cursor = dbHelper.database.rawQuery("select * from tverification order by msg_id desc", null);
        if (cursor != null)
        {
            if (!cursor.moveToFirst())
            {
                // An empty cursor is closed and nulled so the block below is skipped and null is
                // returned.
                cursor.close();
                cursor = null;
            }
        }

        if (cursor != null)
        {
            List<VerificationMessage> messages = new ArrayList<VerificationMessage>();
            VerificationMessage msg = null;
            final int msgIdColIdx = cursor.getColumnIndex("msg_id");
            int userIdColIdx = cursor.getColumnIndex("user_id");
            int friendIdColIdx = cursor.getColumnIndex("friend_id");
            int nicknameColIdx = cursor.getColumnIndex("nicname");
            final int avatarColIdx = cursor.getColumnIndex("user_icon");
            final int vmsgColIdx = cursor.getColumnIndex("verification_msg");
            int stateColIdx = cursor.getColumnIndex("verification_state");

            do
            {
                msg = new VerificationMessage();
                msg.userIcon = cursor.getString(avatarColIdx);
                msg.nickname = cursor.getString(nicknameColIdx);
                msg.userId = cursor.getInt(userIdColIdx);
                msg.friendId = cursor.getInt(friendIdColIdx);
                msg.verificationMsg = cursor.getString(vmsgColIdx);
                msg.verificationState = cursor.getInt(stateColIdx);
                msg.msgId = cursor.getInt(msgIdColIdx);
                messages.add(msg);
            }
            while (cursor.moveToNext());

            cursor.close();
            return messages;
        }
        return null;
    }

    /**
     * 保存验证消息
     * @param userId
     * @param msg
     * @return
     */
    public final boolean saveVerification(int userId, VerificationMessage msg)
    {
        if (dbHelper == null)
        {
            return false;
        }

        // True is returned whenever a helper exists; the helper's own outcome is not checked.
        dbHelper.saveVerification(userId, msg);
        return true;
    }

    /**
     * 删除好友
     * @param userId
     * @param groupId
     */
    public final void removeFriend(int userId, int groupId)
    {
        if (dbHelper == null)
        {
            return;
        }
        // Only a negative groupId takes the private-friend branch; a groupId of 0 or more deletes
        // that group. For example, removeFriend(42, -1) removes private friend 42.
        if (groupId < 0)
        {
            dbHelper.deletePrivateFriend(userId);
            // A user still in some group keeps the friend row, reset to type 1 with its mark name
            // cleared. Otherwise the friend row is deleted.
            if (dbHelper.isUserInAnyGroup(userId))
            {
                dbHelper.resetFriendType(userId);
                dbHelper.updateFriendMarkName(userId, -1, null);
            }
            else
            {
                dbHelper.deleteFriends(userId);
            }
        }
        else
        {
            dbHelper.deleteGroup(groupId);
        }
    }

    /**
     * 更新消息的发送状态
     * @param msgId
     * @param state
     * @return
     */
    public final int updateChatSendState(int msgId, int state)
    {
        // dbHelper is used without a null check; the helper's result is passed through.
        return dbHelper.updateChatSendState(msgId, state);
    }

    /**
     * 删除群成员
     * @param groupId
     * @param userId
     */
    public final void deleteMember(int groupId, int userId)
    {
        if (dbHelper == null)
        {
            return;
        }

        // Removing the logged-in user deletes the whole group and all its member rows, not just
        // one membership.
        if (userId == UserManager.getInstance().userId)
        {
            dbHelper.deleteGroupAndMembers(groupId);
        }
        else
        {
            dbHelper.deleteGroupMember(groupId, userId);
        }
    }

    /**
     * 获取群的版本
     * @param userId
     * @param groupId
     * @return
     */
    public final int getGroupVersion(int userId, int groupId)
    {
        // For the logged-in user this reads the group's version; for anyone else, the version
        // stored for that user's group.
        if (userId == UserManager.getInstance().userId)
        {
            return dbHelper.getGroupVersion(groupId);
        }
        else
        {
            return dbHelper.getWatchGroupVersion(userId, groupId);
        }
    }

    /**
     * 获取通讯录版本
     * @param userId
     * @return
     */
    public final int getAddressVersion(int userId)
    {
        // dbHelper is used without a null check; the helper's result is passed through.
        return dbHelper.getAddressVersion(userId);
    }

    /**
     * 私有化构造方法
     * @param context
     */
    private DbManager(Context context)
    {
        // Only stores the context; dbHelper stays null until assigned.
        this.context = context;
    }
}
