/*
 * Orders VerificationMessage items by msgId, highest first, the same order loadVerifications reads
 * rows in.
 */
package com.evletix.chat.talk;

import java.util.Comparator;

/**
 * 验证信息时间比较器
 */
public final class VerificationTimeComparator implements Comparator
{
    public final int compare(Object lhs, Object rhs)
    {
        VerificationMessage info0 = (VerificationMessage) lhs;
        VerificationMessage info1 = (VerificationMessage) rhs;
        
        // msgId is widened to long; for ids 7 and 3, 7 sorts first, and equal ids give 0.
        long time0 = info0.msgId;
        long time1 = info1.msgId;
        if (time0 > time1)
        {
            return -1;
        }
        else if (time0 < time1)
        {
            return 1;
        }
        return 0;
    }
}
