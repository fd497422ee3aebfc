package com.evletix.chat.talk;

import java.util.Comparator;

/**
 * 好友姓名比较器
 */
public final class FriendNameComparator implements Comparator
{
    /**
     * Compares the sortKey field by UTF-16 code, and a shorter prefix sorts first ("ab" before
     * "abc"). A null item or sortKey gives 0. Two equal strings give 0.
     */
    public final int compare(Object lhs, Object rhs)
    {
        ChatItem friend0 = (ChatItem) lhs;
        ChatItem friend1 = (ChatItem) rhs;

        if (friend0 == null || friend1 == null)
        {
            return 0;
        }
        String name0 = friend0.sortKey;
        String name1 = friend1.sortKey;
        if (name0 == null || name1 == null)
        {
            return 0;
        }

        int count = name0.length() > name1.length() ? name1.length() : name0.length();
        for (int i = 0; i < count; i++)
        {
            char char0 = name0.charAt(i);
            char char1 = name1.charAt(i);

            if(char0 > char1)
            {
                return 1;
            }
            else if(char0 < char1)
            {
                return -1;
            }
        }
        if (name0.length() > name1.length())
        {
            return 1;
        }
        else if (name0.length() == name1.length())
        {
            return 0;
        }
        return -1;
    }
}
