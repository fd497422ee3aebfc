/*
 * Reads the chat channel number from the jx.chat.channel system property and picks the default
 * avatar drawable for that channel.
 */
package com.evletix.chat.utils;

import android.os.SystemProperties;
import android.util.Log;

import com.evletix.chat.R;

/**
 * 通道号相关工具类
 */
public final class ChatChannelUtil {

    /**
     * 得到聊天channel
     */
    public static int getChatChannel() {
        // SystemProperties is a platform-internal API. An unset property gives 0, and the property
        // is read again on every call.
        int channel = SystemProperties.getInt("jx.chat.channel", 0);
        Log.i("SystemPropertiesUtils", "getChatChannel() = " + channel);
        return channel;
    }

    /**
     * 得到聊天 默认的 头像
     */
    public static int getDefaultHeadRes() {
        int channel = getChatChannel();
        int resId;
        // Channels 1 and 2 have their own avatar; 0 and any other value fall back to default_head.
        if (channel == 0) {
            resId = R.mipmap.default_head;
        } else if (channel == 1) {
            resId = R.mipmap.default_head_1;
        } else if (channel == 2) {
            resId = R.mipmap.default_head_2;
        } else {
            resId = R.mipmap.default_head;
        }

        return resId;
    }
}
