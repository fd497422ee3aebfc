/*
 * Shows short toasts through one shared Toast on the application context, reused for every
 * message. On API 24 and 25, each show first replaces the toast's internal handler, reached by
 * reflection through its mTN and mHandler fields. The replacement is a wrapper that logs
 * exceptions thrown while toast messages are handled instead of letting them propagate.
 */
package com.evletix.chat.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.evletix.chat.MyApplication;

import java.lang.reflect.Field;

public final class ToastUtil {
	protected static Toast toast = null;
	private static long lastShowTime = 0;
	private static String lastMessage = "";
	private static long currentTime = 0;

	public static void showToast(int resId) {
		showToast(MyApplication.appContext.getString(resId));
	}

	private static Field tnField;
	private static Field mHandlerField;
	private static boolean hooked;

	private static void hookToast(Toast toast) {
		if (!isNougatDevice()) {
			return;
		}
		try {
			// The reflected fields are looked up once and cached. If the lookup fails, the failure
			// is logged and the toast is shown without the hook.
			if (!hooked) {
				tnField = Toast.class.getDeclaredField("mTN");
				tnField.setAccessible(true);
				mHandlerField = tnField.getType().getDeclaredField("mHandler");
				mHandlerField.setAccessible(true);
				hooked = true;
			}
			Object tn = tnField.get(toast);
			Handler originalHandler = (Handler) mHandlerField.get(tn);
			mHandlerField.set(tn, new SafelyHandlerWarpper(originalHandler));
		} catch (Exception e) {
			Log.e("toastUtil", "Hook toast exception=" + e);
		}
	}

	public static void showToast(String message) {
		if (message == null) {
			return;
		}
		// Any exception, for example from calling on a thread without a Looper, is swallowed.
		try {
			if (toast == null) {
				toast = Toast.makeText(MyApplication.appContext, message,
						Toast.LENGTH_SHORT);
				hookToast(toast);
				toast.show();
				lastShowTime = System.currentTimeMillis();
				lastMessage = message;
			} else {
				currentTime = System.currentTimeMillis();
				// Repeating the last message re-shows the same toast, while a new message replaces
				// its text, so messages replace each other rather than stack.
				if (message.equals(lastMessage)) {
					if (currentTime - lastShowTime > 0) {
						hookToast(toast);
						toast.show();
					}
				} else {
					lastMessage = message;
					toast.setText(message);
					hookToast(toast);
					toast.show();
				}
			}
			lastShowTime = currentTime;
		} catch (Exception e) {
		}
	}

	private static boolean isNougatDevice() {
		return Build.VERSION.SDK_INT == 25 || Build.VERSION.SDK_INT == 24;
	}

	/**
	 * 针对7.1系统修复Toast
	 * 
	 */
	static class SafelyHandlerWarpper extends Handler {
		private Handler originalHandler;

		public SafelyHandlerWarpper(Handler originalHandler) {
			this.originalHandler = originalHandler;
		}

		@Override
		public void dispatchMessage(Message msg) {
			try {
				// super routes plain messages to handleMessage below, which forwards them to the
				// original handler, so exceptions from that handler land in this catch.
				super.dispatchMessage(msg);
			} catch (Exception e) {
				Log.e("toastUtil", "Catch system toast exception:" + e);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			if (originalHandler != null) {
				originalHandler.handleMessage(msg);
			}
		}
	}
}
