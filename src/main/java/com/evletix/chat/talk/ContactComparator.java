/*
 * Orders IconResolver items by the int that ExpressUtil.parseMessageId reads from each item's
 * iconSet, with 17 as the dividing value.
 */
package com.evletix.chat.talk;

import com.evletix.chat.utils.ExpressUtil;

import java.util.Comparator;

public final class ContactComparator implements Comparator
{
    /**
     * Ids of 17 or more sort before ids below 17, and ascending within each side. For example, 20,
     * 3 and 18 sort as 18, 20, 3. Equal ids give 0.
     */
    public final int compare(Object i, Object j)
    {
        // This test fails only when i is 17 or more and j is below 17, and that case falls through
        // to -1.
        if ((ExpressUtil.parseMessageId(((IconResolver)i).iconSet) < 17)
            || (ExpressUtil.parseMessageId(((IconResolver)j).iconSet) >= 17))
        {
            if ((ExpressUtil.parseMessageId(((IconResolver)i).iconSet) < 17)
                && (ExpressUtil.parseMessageId(((IconResolver)j).iconSet) >= 17))
            {
                return 1;
            }
            else
            {
                // Within one side, a larger i gives 1, an equal one gives 0, and a smaller one
                // falls through to -1.
                if (ExpressUtil.parseMessageId(((IconResolver)i).iconSet) > ExpressUtil.parseMessageId(((IconResolver)j).iconSet))
                {
                    return 1;
                }
                else if (ExpressUtil.parseMessageId(((IconResolver)i).iconSet) == ExpressUtil.parseMessageId(((IconResolver)j).iconSet))
                {
                    return 0;
                }
            }
        }

        return -1;
    }
}
