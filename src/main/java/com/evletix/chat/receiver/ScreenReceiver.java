/*
 * Tracks screen on and off in MyApplication.screenOn, which NetStatusReceiver checks before
 * reconnecting. Screen off schedules a service alarm one second out. Screen on reconnects the
 * socket if a client already exists and is disconnected.
 */
package com.evletix.chat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evletix.chat.MyApplication;
import com.evletix.chat.activity2.ActivityStack;
import com.evletix.chat.socket.SocketClient;
import com.evletix.chat.utils.AlarmUtil;
import com.evletix.chat.utils.Logger;

public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            Logger.logInfo("ScreenReceiver", "熄屏");
            MyApplication.getInstance().screenOn = false;
            // Uses the same alarm helper that SptalkService uses to schedule its next poll.
            AlarmUtil.scheduleServiceAlarm(MyApplication.appContext, 1000L);
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            Logger.logInfo("ScreenReceiver", "亮屏");
            MyApplication.getInstance().screenOn = true;
            // Reads the static instance directly rather than calling getInstance, so no client is
            // created here. When there is no client, the screen-on event only logs, and only if
            // the activity stack is also empty.
            SocketClient socketClient = SocketClient.instance;
            if (socketClient != null) {
                if (!socketClient.isConnected()) {
                    socketClient.connectToConfigured();
                }
            } else {
                if (ActivityStack.getInstance().getTopActivity() == null) {
                    Logger.logInfo("ScreenReceiver", "current activity is null");
                }
            }
        }
    }
}
