/*
 * Holds the chat server host, the port and the talk_ask_recv URL, all settled once when the class
 * loads.
 */
package com.evletix.chat.utils;

import android.os.SystemProperties;
import android.util.Log;

public final class ServerConfig {
    public static int port = 1258;
    public static String host = "203.0.113.10";
    private static String baseUrl = "http://203.0.113.20:9040";
    public static final String talkAskRecvUrl;

    static {
        Log.e("version","release");
        // Order matters here: first the built-in values, then the channel 2 host, then the system
        // properties, each overriding the one before.
        port = 9028;
        host = "chat.example";
        baseUrl = "http://api.example:9030";

        // 通道2使用单独的聊天服务器
        if (ChatChannelUtil.getChatChannel() == 2) {
            port = 9028;
            host = "chat2.example";
        }
        // jx.chat.host, jx.chat.port and jx.chat.baseurl, when set, point at another server.
        host = SystemProperties.get("jx.chat.host", host);
        port = SystemProperties.getInt("jx.chat.port", port);
        baseUrl = SystemProperties.get("jx.chat.baseurl", baseUrl);
        // Built once from the final baseUrl, so later changes to host or port do not affect it.
        talkAskRecvUrl = baseUrl + "/time/sptalk/talk_ask_recv";
    }


}
