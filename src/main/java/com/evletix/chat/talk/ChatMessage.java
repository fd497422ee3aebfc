/*
 * Represents one chat message (text, voice or image) with its send, receive and playback state,
 * and formats its creation time for display. createTime is kept as digit text in the
 * yyyyMMddHHmmss form that setCreateTimeMillis writes, and formatTime reads its first twelve
 * characters.
 */
package com.evletix.chat.talk;

import com.evletix.chat.MyApplication;
import com.evletix.chat.R;
import com.evletix.chat.utils.AudioUtils;
import com.evletix.chat.utils.DateUtil;

import java.io.Serializable;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class ChatMessage implements Serializable {

    public static int TYPE_TEXT = 0;
    public static int TYPE_VOICE = 1;
    public static int TYPE_IMAGE = 2;

    public static int RECV_STATE_OWN = 0;
    public static int RECV_STATE_RECEIVED = 1;
    public static int RECV_STATE_TIP = 2;
    // msg_send_state of a sent message the server has acknowledged; no indicator shows.
    public static int SEND_STATE_SENT = 0;
    public static int SEND_STATE_SENDING = 1;
    public static int SEND_STATE_FAILED = 2;

    public static int DIR_NONE = 0;
    public static int DIR_RECEIVED = 1;
    public static int DIR_SENT = 2;

    public static int PLAY_STATE_UNPLAYED = 0;
    public static int PLAY_STATE_PLAYED = 1;

    public int recvState = 0;
    public String content;
    public int type = TYPE_TEXT;
    public boolean playing;
    public String createTime;
    /**
     * userId and groupId default to -1. PacketEncoder's check for a negative userId relies on this
     * to treat a message as a group message.
     */
    public int userId = -1;
    public int groupId = -1;
    public int playState = 0;
    public int duration = 0;
    public int photoIndex = -1;
    public boolean showTime = false;
    public int id = 0;
    public int sendState = 0;
    public int extra = 0;

    public final String formatTime() {
        Calendar cal = Calendar.getInstance();
        String year = String.valueOf(cal.get(Calendar.YEAR));
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        String day = String.valueOf(cal.get(Calendar.DATE));

        // createTime must hold at least twelve digits, and the substrings are taken in the order
        // year, month, day, hour, minute.
        String msgYear = createTime.substring(0, 4);
        String msgMonth = createTime.substring(4, 6);
        String msgDay = createTime.substring(6, 8);
        String hour = createTime.substring(8, 10);
        String min = createTime.substring(10, 12);

        String dateStr = msgYear + "-" + msgMonth + "-" + msgDay;
        // The day difference picks the prefix: 0 gives none, 1 gives the yesterday string, and 2
        // to 7 give a weekday name using getDayOfWeek's numbering, where 1 is Sunday. Anything
        // larger gives the yyyy-MM-dd date. A non-empty prefix gets a trailing space.
        long diff = DateUtil.daysBetween(dateStr, year + "-" + month + "-" + day);

        String daySuffix;
        if (diff == 0) {
            daySuffix = "";
        } else {
            if (diff == 1) {
                daySuffix = MyApplication.appContext.getString(R.string.yesterday);
            } else if (diff <= 7) {
                switch (DateUtil.getDayOfWeek(dateStr)) {
                    case 1: daySuffix = MyApplication.appContext.getString(R.string.sun); break;
                    case 2: daySuffix = MyApplication.appContext.getString(R.string.monday); break;
                    case 3: daySuffix = MyApplication.appContext.getString(R.string.tuesday); break;
                    case 4: daySuffix = MyApplication.appContext.getString(R.string.wed); break;
                    case 5: daySuffix = MyApplication.appContext.getString(R.string.thu); break;
                    case 6: daySuffix = MyApplication.appContext.getString(R.string.fri); break;
                    case 7: daySuffix = MyApplication.appContext.getString(R.string.sat); break;
                    default: daySuffix = null; break;
                }
            } else {
                daySuffix = dateStr;
            }
            daySuffix = daySuffix + " ";
        }
        // Example: a message three days old, sent at 09:30, shows as its weekday name, a space and
        // 09:30.
        return daySuffix + hour + ":" + min;
    }

    public final void setCreateTimeMillis(long time) {
        // The pattern letters give 14 digits in the default time zone, the same 14 bytes that
        // PacketEncoder reserves for the time text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(time);
        createTime = sdf.format(date);
    }

    public final void setContent(String text) {
        // type must be set before content, because the duration is read from the text only when
        // the message is already a voice message.
        if (type == TYPE_VOICE) {
            duration = AudioUtils.getDuration(text);
        }
        content = text;
    }
}
