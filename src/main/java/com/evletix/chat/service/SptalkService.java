/*
 * Polls the chat server for unread offline messages and posts a notification when the app has
 * some. Each start command sends one POST with the current user id. The counts in the reply decide
 * whether the handler shows a notification or the service schedules another alarm through
 * AlarmUtil. That alarm interval grows the longer this service instance has lived. startTime, set
 * in onCreate, is the clock for this backoff, and stopIfRunning lets other code stop the service
 * from outside.
 */
package com.evletix.chat.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.evletix.chat.R;
import com.evletix.chat.activity.MainActivity;
import com.evletix.chat.activity2.UserManager;
import com.evletix.chat.utils.AlarmUtil;
import com.evletix.chat.utils.Logger;
import com.evletix.chat.utils.ServerConfig;
import com.evletix.chat.utils.StringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SptalkService extends Service {
    static final String logTag = SptalkService.class.getSimpleName();
    /**
     * 获取离线消息
     */
    private static final String baseUrl = ServerConfig.talkAskRecvUrl;
    /**
     * 通知消息 0：不通知，1：手机软件通知，2：手表消息
     */
    private static final int[] messageStrings = {0, R.string.app_has_new_msg,
            R.string.watch_has_new_msg};
    /** 软件通知 */
    private NotificationManager notificationManager;
    /** 开启计时 */
    Date startTime;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 1 and 2 pick the notification kind and 3 stops the service. onSuccess sends
            // only 0 or 1, and 0 matches no case, so a reply without app messages does nothing
            // here.
            switch (msg.what) {
                case 1:// 通知手机软件
                    showNotification(1);
                    break;
                case 2:// 通知手表
                    showNotification(2);
                    break;
                case 3:
                    SptalkService.this.stopSelf();
                    break;

            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        startTime = new Date(System.currentTimeMillis());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Pending notification messages are dropped so none is shown after the service is gone; a
        // pending stop message (3) stays queued.
        handler.removeMessages(1);
        handler.removeMessages(2);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Logger.logInfo(logTag, "查询离线消息");

        // Every start command triggers one poll. Further polls depend on the reply callbacks
        // calling scheduleNextAlarm.
        talkAskRecv();

        return super.onStartCommand(intent, flags, startId);
    }

    private void talkAskRecv() {
        Logger.logInfo(logTag, "talkAskRecv()");

        Integer userId = UserManager.getInstance().userId;
        // Without a user id nothing is sent and no alarm is scheduled, so polling ends here until
        // the service is started again.
        if (userId != null) {
            // Serialized through the SerializedName keys as {"b":-1,"c":<userId>} and sent as a
            // plain-text body.
            MessageRequest mr = new MessageRequest(-1, userId);
            String jsonStr = new Gson().toJson(mr);
            OkGo.post(baseUrl)
                    .tag(baseUrl + userId)
                    .upRequestBody(RequestBody.create(MediaType.parse("text/plain; charset=UTF-8"),
                            jsonStr))
                    .execute(new AbsCallback<UnreadCount>() {
                        @Override
                        public UnreadCount convertResponse(Response response) throws IOException {
                            // A non-200 status is thrown so the call fails into onError and
                            // reschedules. An empty body yields null, which onSuccess also answers
                            // by rescheduling.
                            if (response.code() != 200)
                                throw new IllegalStateException(response.message());
                            if (response.body() == null)
                                return null;
                            String json = response.body().string().trim();
                            return new Gson().fromJson(json, UnreadCount.class);
                        }

                        @Override
                        public void onError(com.lzy.okgo.model.Response<UnreadCount> response) {
                            // Errors from scheduling are swallowed so super.onError still runs.
                            try {
                                SptalkService.this.scheduleNextAlarm();
                            } catch (Exception e) {
                            }
                            super.onError(response);
                        }

                        @Override
                        public void onSuccess(com.lzy.okgo.model.Response<UnreadCount> response) {
                            UnreadCount unreadCount = response.body();
                            if (unreadCount == null) {
                                SptalkService.this.scheduleNextAlarm();
                                return;
                            }
                            int forwatchCount = 0;
                            // Each count is parsed only when StringUtils.isEmpty rejects it and
                            // otherwise stays 0; for example {"a":"2","c":""} gives watchCount 2
                            // and forwatchCount 0.
                            if ((!StringUtils.isEmpty(unreadCount.forwatchMsgCount)))
                                forwatchCount = Integer.valueOf(unreadCount.forwatchMsgCount);

                            int boundWatchCount = 0;
                            if ((!StringUtils.isEmpty(unreadCount.boundWatchMsgCount)))
                                boundWatchCount = Integer
                                        .valueOf(unreadCount.boundWatchMsgCount);

                            int watchCount = 0;
                            if ((!StringUtils.isEmpty(unreadCount.watchMsgCount)))
                                watchCount = Integer.valueOf(unreadCount.watchMsgCount);

                            // Only app messages set result to 1; the bound-watch and watch counts
                            // are logged but do not change it. With c="3" and a="5", result is 1.
                            int result = 0;
                            // 发来消息的是forwatch软件
                            if (forwatchCount > 0) {
                                Logger.logInfo(logTag, "forwatch有消息");
                                result = 1;
                            }
                            // 发来消息的是forwatch绑定的手表
                            if (boundWatchCount > 0) {
                                Logger.logInfo(logTag, "forwatch绑定的手表有消息");
                            }
                            // 发来消息的不是绑定的手表
                            if (watchCount > 0) {
                                Logger.logInfo(logTag, "手表有消息");
                            }
                            SptalkService.this.handler.sendEmptyMessage(result);

                            // 如果没有消息，就开启下次计时
                            if (result != 1) {
                                SptalkService.this.scheduleNextAlarm();
                            }

                        }
                    });
        } else {
            Logger.logInfo(logTag, "userid为空！");
        }
    }

    /**
     * 开启下次计时
     */
    void scheduleNextAlarm() {
        // The interval follows the time elapsed since startTime: up to 30 minutes it is one
        // minute, over 30 up to 60 it is five minutes, and past 60 it is one hour. A service
        // started 45 minutes ago gets 300000 ms. At exactly 30 minutes the interval is still one
        // minute, because the checks are strict.
        long currentTimeInMillis = System.currentTimeMillis();
        long durationInMillis = new Date(currentTimeInMillis).getTime()
                - startTime.getTime();
        long intervalInMillis = 1000 * 60;
        if (durationInMillis > 1000 * 60 * 60L) {
            intervalInMillis = 1000 * 60 * 60L;
        } else if (durationInMillis > 1000 * 60 * 30L) {
            intervalInMillis = 1000 * 60 * 5L;
        }
        AlarmUtil.scheduleServiceAlarm(this, intervalInMillis);
    }

    /**
     * which is 1 or 2 and selects the ticker text and the notification id 1000 + which, so a new
     * notification of the same kind replaces the previous one. The body text is always the
     * app-message string.
     */
    void showNotification(int which) {
        /* 1.获取一个Builder构建器 */
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        /* 2.设置通知的内容 */
        RemoteViews remoteViews = new RemoteViews(getPackageName(),
                R.layout.notify_offline_message);
        remoteViews.setImageViewResource(R.id.iv_icon,
                R.mipmap.notification_lbs_small);
        remoteViews.setTextViewText(R.id.tv_message,
                getString(R.string.app_has_new_msg));

        Intent intent = new Intent(this, MainActivity.class);
        // 设置flag防止activity重复显示
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,

                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alarmSound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setContent(remoteViews);
        builder.setContentIntent(pi);
        builder.setWhen(System.currentTimeMillis());
        CharSequence tickerText = getText(messageStrings[which]);
        builder.setTicker(tickerText);
        // Auto-cancel removes the notification when it is tapped. The sound plays on the music
        // stream, and only vibration is taken from the defaults.
        builder.setOngoing(false);

        builder.setAutoCancel(true);
        builder.setSound(alarmSound, AudioManager.STREAM_MUSIC);

        builder.setDefaults(Notification.DEFAULT_VIBRATE);

        /* 3.构建通知并设置通知图标 */
        Notification notify = builder.build();
        notify.icon = R.mipmap.notification_lbs_small;
        notificationManager.notify(1000 + which, notify);
    }

    /**
     * 若Service正在运行则停止它
     */
    public static void stopIfRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(android.content.Context.ACTIVITY_SERVICE);
        // Matches the class name among running services and stops the service only on a match, so
        // a call while it is down does nothing.
        List<ActivityManager.RunningServiceInfo> list = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        boolean isServiceRunning = false;
        if (list != null && list.size() != 0) {

            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).service.getClassName()
                        .equals(SptalkService.class.getName())) {
                    isServiceRunning = true;
                    break;
                }
            }
        }
        if (isServiceRunning) {
            context.stopService(new Intent(context, SptalkService.class));
        }
    }

    /**
     * Gson maps the reply keys a, b and c onto these strings. The counts arrive as text and are
     * parsed in onSuccess.
     */
    class UnreadCount implements Serializable {
        @SerializedName("a")
        String watchMsgCount; // from手表
        @SerializedName("b")
        String boundWatchMsgCount; // from绑定的手表
        @SerializedName("c")
        String forwatchMsgCount; // from forwatch软件
    }

    final class MessageRequest implements Serializable {
        @SerializedName("b")
        private Integer flag;
        @SerializedName("c")
        private Integer userId;

        public MessageRequest(Integer flag, Integer userId) {
            super();
            this.flag = flag;
            this.userId = userId;
        }
    }
}
