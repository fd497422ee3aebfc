/*
 * Tears down the logged-in session when the app-specific relogin broadcast arrives. Every activity
 * is finished, logout is sent, the stored login flag is cleared, the database and socket are
 * closed, and the chat and server-address singletons are reset.
 */
package com.evletix.chat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evletix.chat.activity2.ActivityStack;
import com.evletix.chat.socket.MessageSender;
import com.evletix.chat.socket.ServerAddress;
import com.evletix.chat.socket.SocketClient;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.utils.StoragePaths;

public class ReLoginReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("fwatch.ACTION_RELOGIN")) {
            ActivityStack activityStack = ActivityStack.getInstance();
            // The size is read once and null slots are skipped. The list is cleared afterwards so
            // no finished activity stays referenced.
            for (int i = 0, size = activityStack.activityStack.size(); i < size; i++) {
                if (null != activityStack.activityStack.get(i)) {
                    activityStack.activityStack.get(i).finish();
                }
            }
            activityStack.activityStack.clear();

            // Logout is sent before the socket client is destroyed below.
            MessageSender.sendLogout();
            StoragePaths.setLoggedIn(false);
            ChatManager.getInstance().dbManager.dbHelper.close();
            ChatManager.getInstance().dbManager.close();

            SocketClient.getInstance(context).destroy();
            ChatManager.release();
            ServerAddress.clearInstance();

        }
    }
}
