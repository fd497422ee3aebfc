/*
 * Extends ChatItem with a group's member list, state and master id, which ChatManager fills
 * through package access while loading groups. Members are kept unique by chatId.
 */
package com.evletix.chat.talk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public final class GroupItem extends ChatItem {

    public ArrayList<ChatItem> members = new ArrayList<>();
    int groupState = 0;
    int masterId = -1;
    private MasterFirstComparator sorter = null;
    public int version = 0;

    public GroupItem() {
        type = 0;
        sorter = new MasterFirstComparator();
    }

    public final void addMember(ChatItem member) {
        // A null member, or one whose chatId is already listed, is ignored, so repeated loads add
        // no duplicates.
        if (member != null && findMember(member.chatId) == null) {
            members.add(member);
        }
    }

    public final void removeMember(int userId) {
        for (ChatItem m : members) {
            if (m.chatId == userId) {
                // Removes only the first match and stops at once, since the for-each would throw
                // after the list changes.
                members.remove(m);
                break;
            }
        }
    }

    public final ChatItem findMember(int userId) {
        for (ChatItem m : members) {
            if (m.chatId == userId) {
                return m;
            }
        }
        return null;
    }

    public final ChatItem getMemberAt(int index) {
        if (index < members.size()) {
            return members.get(index);
        }
        return null;
    }

    @Override
    public final String getName() {
        return super.getName();
    }

    public final class MasterFirstComparator implements Serializable, Comparator {
        public MasterFirstComparator() {
        }

        @Override
        public final int compare(Object a, Object b) {
            ChatItem ca = (ChatItem) a;
            ChatItem cb = (ChatItem) b;
            // Puts the master ahead of everyone else and treats all other pairs as equal, so a
            // stable sort keeps their existing order.
            if (ca.chatId == masterId) {
                return -1;
            }
            if (cb.chatId == masterId) {
                return 1;
            }
            return 0;
        }
    }
}
