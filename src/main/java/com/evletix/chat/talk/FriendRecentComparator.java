/*
 * Orders ChatItem entries by their timestamp field, largest first.
 */
package com.evletix.chat.talk;

import java.util.Comparator;

/**
 * 好友最近联系时间比较器
 */
public final class FriendRecentComparator implements Comparator
{
    public final int compare(Object lhs, Object rhs)
    {
        ChatItem friend0 = (ChatItem) lhs;
        ChatItem friend1 = (ChatItem) rhs;

        long timestamp0 = friend0.timestamp;
        long timestamp1 = friend1.timestamp;
        // For timestamps 5 and 9, the item with 9 sorts first; equal timestamps give 0.
        if (timestamp0 > timestamp1)
        {
            return -1;
        }
        else if (timestamp0 < timestamp1)
        {
            return 1;
        }
        return 0;
    }
}
