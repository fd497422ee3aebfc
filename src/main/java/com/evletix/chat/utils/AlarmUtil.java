/*
 * Schedules and cancels a wake-up alarm that starts SptalkService. Both methods build the same
 * service PendingIntent (request code 0, same target), so cancelServiceAlarm matches and removes
 * the alarm that scheduleServiceAlarm set.
 */
package com.evletix.chat.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.evletix.chat.service.SptalkService;

public class AlarmUtil {
	
	private static String TAG = "m";
	
	/**
	 * 定时启动 SptalkService
	 *
	 */
	public static void scheduleServiceAlarm(Context context, long delayMillis) {
		Intent startSrv = new Intent(context, SptalkService.class);
		PendingIntent pi = null;
		
		try{
			// FLAG_UPDATE_CURRENT keeps one PendingIntent per request code, so a new schedule
			// replaces the pending alarm instead of adding a second one.
			pi = PendingIntent.getService(context, 0, startSrv, PendingIntent.FLAG_UPDATE_CURRENT);
		} catch (Exception e) {
			Log.i(TAG, "failed to start " + e.toString());
		}

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		
		// The trigger time is wall-clock based and RTC_WAKEUP wakes the device: a delayMillis of
		// 30000 fires about 30 s from now.
		long triggerAtMillis = System.currentTimeMillis() + delayMillis;
		// From API 19, set() may be deferred by the system, so setExact is used to keep the
		// requested time.
		if (Build.VERSION.SDK_INT >= 19) {
			Logger.logInfo(TAG, "triggerAtMillis=" + delayMillis);
			am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
		}
		else {
		  am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
		}
	}
	
	
	// 取消定时连接服务
	public static void cancelServiceAlarm(Context context) {
		Intent nextIntent = new Intent(context, SptalkService.class);
		PendingIntent pintent = PendingIntent.getService(context, 0,
				nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager mAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		mAlarmManager.cancel(pintent);
	}



}
