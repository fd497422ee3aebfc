/*
 * Keeps the process-wide chat state in one lazily built singleton: the friend list, the group
 * list, the merged and sorted list shown as recent contacts, and cached verification messages, all
 * loaded from the per-user database. Building the singleton opens the database, loads friends,
 * then groups, then contacts, registers two broadcast receivers and starts the socket connection.
 * release drops the instance and the receivers, so the next getInstance rebuilds everything.
 * Lookups are linear scans over these lists, and most other methods pass straight through to
 * DbManager.
 */
package com.evletix.chat.talk;

import android.content.IntentFilter;
import android.database.Cursor;
import android.util.Log;

import com.evletix.chat.MyApplication;
import com.evletix.chat.activity2.UserManager;
import com.evletix.chat.receiver.NetStatusReceiver;
import com.evletix.chat.socket.SocketClient;
import com.evletix.chat.socket.SocketMessageReceiver;
import com.evletix.chat.utils.ExpressUtil;
import com.evletix.chat.utils.PinyinUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ChatManager {

    private static final String TAG = "a";
    private static ChatManager instance = null;
    /**
     * Static rather than per instance, so a receiver is registered at most once even if the
     * singleton is rebuilt. release unregisters it.
     */
    private static SocketMessageReceiver socketReceiver = null;
    private static NetStatusReceiver netStatusReceiver = null;

    // ========== State ==========
    public static HashMap<String, String> emojiNames = null;
    public List<ChatItem> allChats = null;
    public List<ChatItem> groups = null;
    /**
     * Holds what the contact list shows: recent chats first, then every friend and group not
     * already present, sorted by recentComparator.
     */
    public List<ChatItem> visibleItems = null;

    public GroupItem currentGroup = null;
    public ChatItem currentChat = null;

    public List<VerificationMessage> recentMessages = null;
    public List<ChatMessage> messages = null;
    public FriendNameComparator itemComparator = null;
    public List<ChatMessage> sendingMessages = null;
    public DbManager dbManager = null;

    private FriendRecentComparator recentComparator = null;

    private ChatManager() {
        dbManager = DbManager.getInstance(MyApplication.appContext);
        itemComparator = null;

        if (allChats == null) {
            allChats = new ArrayList<>();
        }
        if (groups == null) {
            groups = new ArrayList<>();
        }
        if (visibleItems == null) {
            visibleItems = new ArrayList<>();
        }
        if (recentMessages == null) {
            recentMessages = new ArrayList<>();
        }
        if (messages == null) {
            messages = new ArrayList<>();
        }

        // ChatItem.getDisplayLastMessage reads emojiNames, so it must be filled before any item
        // shows its last message.
        loadEmojiNames();
        if (sendingMessages == null) {
            sendingMessages = new ArrayList<>();
        }

        recentComparator = new FriendRecentComparator();
        itemComparator = new FriendNameComparator();

        // Initialize DB
        if (dbManager.dbHelper == null) {
            // The file name starts with the current user id, so user 42 gets 42watchChat.db and
            // each account has its own database. A helper that already exists is kept.
            String dbName = UserManager.getInstance().userId + "watchChat.db";
            dbManager.dbHelper = new ChatDbHelper(dbManager.context, dbName);
        }
        dbManager.dbHelper.updateMsgSendState();
        // Init friends
        allChats.clear();
        // Friends must be loaded before loadGroups, whose member re-mapping looks them up in
        // allChats. Both must be loaded before reloadContacts, which finds and merges items from
        // these lists.
        dbManager.loadFriends(allChats);
        PinyinUtil.fillSortKeys(allChats);
        Collections.sort(allChats, itemComparator);
        // Init groups
        loadGroups();
        // Init contacts
        reloadContacts();
        // Load messages
        List<VerificationMessage> rawMessages = dbManager.loadVerifications();
        // The cached list is refilled in place rather than replaced, so holders of the list
        // reference see the new contents. A null result from the database leaves it empty.
        recentMessages.clear();
        if (rawMessages != null) {
            recentMessages.addAll(rawMessages);
        }

        // Register broadcast receivers
        if (socketReceiver == null) {
            socketReceiver = new SocketMessageReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("CONNECT_SUCCESS");
            filter.addAction("MSG_RECEVICE");
            filter.addAction("SEND_SUCCESS");
            filter.addAction("CONNECT_FAIL");
            filter.addAction("DISCONNECT");
            MyApplication.appContext.registerReceiver(socketReceiver, filter);
        }

        if (netStatusReceiver == null) {
            netStatusReceiver = new NetStatusReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            MyApplication.appContext.registerReceiver(netStatusReceiver, filter);
        }
        SocketClient.getInstance(MyApplication.appContext).connecting = false;
        SocketClient.getInstance(MyApplication.appContext).connectToConfigured();
    }

    // ========== Lookup helpers ==========

    private ChatItem findVisibleItem(ChatItem item) {
        // Matches on the groupId and chatId pair, so a friend and a group that share one of the
        // two ids are not confused.
        for (ChatItem i : visibleItems) {
            if (i.groupId == item.groupId && i.chatId == item.chatId) {
                return i;
            }
        }
        return null;
    }

    // ========== Static utilities ==========

    public static void release() {
        // Clearing instance first means the next getInstance builds a fresh manager that reloads
        // everything from the database and registers new receivers.
        instance = null;
        if (socketReceiver != null) {
            MyApplication.appContext.unregisterReceiver(socketReceiver);
            socketReceiver = null;
        }
        if (netStatusReceiver != null) {
            MyApplication.appContext.unregisterReceiver(netStatusReceiver);
            netStatusReceiver = null;
        }
    }

    /**
     * This map is static and filled only once, by the first caller.
     */
    public static void loadEmojiNames() {
        if (emojiNames == null) {
            emojiNames = new HashMap<>();
            ExpressUtil.fillExpressionMap(emojiNames);
        }
    }

    public static ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    public static SocketMessageReceiver getSocketReceiver() {
        return socketReceiver;
    }

    // ========== Message persistence ==========

    public final int saveMessage(final ChatMessage message) {
        return dbManager.insertMessage(message);
    }

    // ========== Group operations ==========

    public final void removeGroup(int id) {
        for (ChatItem g : groups) {
            if (g.groupId == id) {
                // The loop stops right after the removal, because continuing a for-each over a
                // list that has just changed would throw ConcurrentModificationException.
                groups.remove(g);
                break;
            }
        }
        // Group rows are stored in the friend table with user id -1, as loadGroups and
        // getFriend(-1, groupId) also assume.
        dbManager.removeFriend(-1, id);
    }

    public final void removeGroupMember(int groupId, int chatId) {
        // The database row is deleted first. The in-memory group is updated only if it is
        // currently loaded.
        dbManager.deleteMember(groupId, chatId);
        GroupItem g = findGroupById(groupId);
        if (g != null) {
            g.removeMember(chatId);
        }
    }

    // ========== Misc queries ==========

    public final int queryAddressVersion(int userId) {
        return dbManager.getAddressVersion(userId);
    }

    public final int queryGroupVersion(int userId, int groupId) {
        return dbManager.getGroupVersion(userId, groupId);
    }

    public final int updateChatSendState(int msgId, int state) {
        return dbManager.updateChatSendState(msgId, state);
    }

    public final int queryUnreadCount(int userId, int groupId) {
        return dbManager.getUnreadCount(userId, groupId);
    }

    public final void updateUnreadCount(int userId, int groupId, int unreadCount) {
        dbManager.updateUnreadCount(userId, groupId, unreadCount);
    }

    // ========== Selection ==========

    public final void selectGroup(int id) {
        currentGroup = findGroupById(id);
    }

    public final void selectChat(int id) {
        currentChat = findChatById(id);
    }

    // ========== Message/verification cache ==========

    public final void saveVerification(int userId, final VerificationMessage item) {
        dbManager.saveVerification(userId, item);
    }

    public final List<ChatMessage> queryMessages(int userId, int groupId, int offset) {
        return dbManager.loadChatHistory(userId, groupId, offset);
    }

    // ========== Contact management ==========

    public final void sortContacts() {
        Collections.sort(visibleItems, recentComparator);
    }

    public final void reloadContacts() {
        // Clearing first means findVisibleItem below only sees items added earlier in this pass,
        // so repeated rows for the same pair appear once.
        if (visibleItems != null) {
            visibleItems.clear();
        }
        List<ChatItem> recentChats = new ArrayList<>();
        dbManager.loadRecentContacts(recentChats);

        for (ChatItem item : recentChats) {
            ChatItem target = null;
            // A positive groupId marks a group row. Any other row is looked up as a friend by
            // chatId.
            if (item.groupId > 0) {
                target = findGroupById(item.groupId);
            } else {
                target = findChatById(item.chatId);
            }
            if (target != null) {
                // A known friend or group is updated in place, so the shared object in allChats or
                // groups carries the unread count from the database and the row's time and
                // preview.
                target.unreadCount = queryUnreadCount(item.chatId, item.groupId);
                // Passing the timestamp through text lets setTimestamp refresh timeText as well.
                target.setTimestamp(Long.toString(item.timestamp));
                target.lastMessage = item.getDisplayLastMessage();
            } else {
                target = findVisibleItem(item);
                if (target != null) {
                    target.unreadCount = item.unreadCount;
                    target.setTimestamp(Long.toString(item.timestamp));
                    target.lastMessage = item.getDisplayLastMessage();
                } else {
                    // A row that matches no friend, no group and no earlier item is shown as the
                    // row object itself.
                    target = item;
                }
            }
            if (findVisibleItem(target) == null) {
                visibleItems.add(target);
            }
        }
        // Adds every friend and group that the recent rows did not cover, then sorts the whole
        // list.
        mergeIntoVisible();
        sortContacts();
    }

    /**
     * Each settings row makes queryFriends append exactly one item, and index follows it. If a
     * call appends none or more than one, the index and the cast drift out of step with the rows.
     */
    private void loadGroups() {
        groups.clear();
        if (dbManager.dbHelper != null) {
            Cursor cursor = dbManager.dbHelper.queryAllGroups();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // index tracks the position of the item the query just appended, so settings
                    // row n updates groups[n].
                    int index = 0;
                    do {
                        // Each query appends the group's row to the list
                        dbManager.queryFriends(groups, "group_id=? and user_id=?",
                                new String[]{Integer.toString(cursor.getInt(cursor.getColumnIndex("group_id"))),
                                        Integer.toString(-1)});
                        // This cast requires queryFriends to create a GroupItem for user_id -1
                        // rows.
                        GroupItem group = (GroupItem) groups.get(index++);
                        // showNickname and version come from the settings row, not from the friend
                        // row that queryFriends read.
                        group.showNickname = cursor.getInt(cursor.getColumnIndex("show_nicname"));
                        group.version = cursor.getInt(cursor.getColumnIndex("version"));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        PinyinUtil.fillSortKeys(groups);
        Collections.sort(groups, itemComparator);
        for (ChatItem item : groups) {
            GroupItem group = (GroupItem) item;
            if (dbManager.dbHelper != null) {
                Cursor cursor = dbManager.dbHelper.queryGroupsWhere("group_id=?",
                        new String[]{Integer.toString(group.groupId)});
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        // setNickname turns a stored "NULL" into null. The group's own name comes
                        // from the friend row with user id -1.
                        group.setNickname(dbManager.getFriend(-1, group.groupId).nickname);
                        group.groupState = cursor.getInt(cursor.getColumnIndex("group_state"));
                        group.masterId = cursor.getInt(cursor.getColumnIndex("group_master"));
                        cursor.close();
                        cursor = dbManager.dbHelper.queryGroupMemberIds(group.groupId);
                        if (cursor == null) {
                            Log.i("DbManager", "no member");
                        } else {
                            while (cursor.moveToNext()) {
                                // Each member is read as a friend row with group id -1. addMember
                                // drops a null result and any chatId already present.
                                group.addMember(dbManager.getFriend(
                                        cursor.getInt(cursor.getColumnIndex("user_id")), -1));
                            }
                            cursor.close();
                        }
                    } else {
                        cursor.close();
                    }
                } else {
                    Log.i("DbManager", "no group");
                }
            }
            // Re-map chat objects to existing instances
            List<ChatItem> toAdd = new ArrayList<>();
            List<ChatItem> toRemove = new ArrayList<>();
            for (ChatItem member : group.members) {
                ChatItem existing = findChatById(member.chatId);
                if (existing != null) {
                    toAdd.add(existing);
                    toRemove.add(member);
                }
            }
            for (ChatItem r : toRemove) {
                group.members.remove(r);
            }
            group.members.addAll(toAdd);
        }
    }

    private void mergeIntoVisible() {
        // Friends are matched on chatId alone and groups on groupId alone, against every visible
        // item, friend or group.
        for (ChatItem chat : allChats) {
            boolean found = false;
            for (ChatItem vi : visibleItems) {
                if (chat.chatId == vi.chatId) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                visibleItems.add(chat);
            }
        }
        for (ChatItem grp : groups) {
            boolean found = false;
            for (ChatItem vi : visibleItems) {
                if (grp.groupId == vi.groupId) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                visibleItems.add(grp);
            }
        }
    }

    /**
     * A linear scan that returns the first match, or null. selectChat assigns that null, which
     * clears currentChat.
     */
    public final ChatItem findChatById(int chatId) {
        for (ChatItem item : allChats) {
            if (item.chatId == chatId) {
                return item;
            }
        }
        return null;
    }

    public final GroupItem findGroupById(int groupId) {
        for (ChatItem item : groups) {
            if (item.groupId == groupId) {
                // The cast holds because loadGroups fills groups only with GroupItem objects.
                return (GroupItem) item;
            }
        }
        return null;
    }

}
