/*
 * Reacts to connectivity broadcasts by trying to bring the chat socket back up. When the active
 * network is available and is Wi-Fi, Ethernet or mobile, onReceive calls reconnect. reconnect
 * first checks shared app state: the screen flag kept by ScreenReceiver, the chat manager's socket
 * receiver and the activity stack.
 */
package com.evletix.chat.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evletix.chat.MyApplication;
import com.evletix.chat.activity2.ActivityStack;
import com.evletix.chat.socket.SocketClient;
import com.evletix.chat.socket.SocketMessageReceiver;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.utils.Logger;

public class NetStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // A null NetworkInfo means there is no active network; any network type other than
                // the three below is ignored.
                if (info != null && info.isAvailable()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {

                        Logger.logInfo("NetStatusReceiver", "网络状态改变wifi");
                        reconnect();
                    } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {

                        Logger.logInfo("NetStatusReceiver", "网络状态改变有线网络");
                        reconnect();
                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {

                        Logger.logInfo("NetStatusReceiver", "网络状态改变移动网络");
                        reconnect();
                    }
                }
            } catch (Exception e) {
                // A failure while querying connectivity is only printed, and the broadcast is
                // otherwise dropped.
                e.printStackTrace();
            }
        }
    }

    /**
     * 重新连接socket
     */
    private static void reconnect() {
        // Each guard returns silently: there is no reconnect while the screen is off, before a
        // socket receiver exists, or when no activity is on the stack.
        if (!MyApplication.getInstance().screenOn)
            return;
        SocketMessageReceiver socketMessageReceiver = ChatManager.getInstance().getSocketReceiver();
        if (socketMessageReceiver == null)
            return;

        Activity topActivity = ActivityStack.getInstance().getTopActivity();
        if (topActivity == null)
            return;

        if (!SocketClient.getInstance(MyApplication.appContext).isConnected()) {

            // The retry count is reset to 3 before connecting, so each network change starts a
            // fresh round of attempts.
            socketMessageReceiver.retriesLeft = 3;
            SocketClient.getInstance(MyApplication.appContext).connectToConfigured();
        }
    }
}
