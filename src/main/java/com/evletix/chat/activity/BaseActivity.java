/*
 * Base for the app's activities. Each lifecycle callback first calls the framework method, then
 * forwards to the knob encoder. Key events pass through the encoder before normal dispatch.
 * onCreate and onDestroy keep ActivityStack's list in step with the live activities.
 */
package com.evletix.chat.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.evletix.chat.activity2.ActivityStack;
import com.evletix.chat.utils.ToastUtil;
import com.evletix.chat.view.CustomProgressDialog;
import com.jx.knobencoder.KnobEventEncoder;
import com.jx.knobencoder.helper.KnobEventEncoderHelper;

/**
 * Every screen of the app: kept on ActivityStack while alive, drives the knob encoder and shows
 * toasts and the network error dialog.
 */
public class BaseActivity extends FragmentActivity {
	protected KnobEventEncoder knobEventEncoder;
	private CustomProgressDialog netErrorDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.activityStack.add(this);
		// The encoder is fetched here, so subclasses must call super.onCreate before using
		// knobEventEncoder, and every later callback relies on it being set.
		knobEventEncoder = KnobEventEncoderHelper.getEncoder(this);
		knobEventEncoder.onCreate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		knobEventEncoder.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		knobEventEncoder.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		knobEventEncoder.onDestroy();
		ActivityStack.activityStack.remove(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		knobEventEncoder.dispatchKeyEvent(event);
		// The encoder's result is ignored, so the usual key handling still runs for every event.
		return super.dispatchKeyEvent(event);
	}

	public final void showToast(Integer msgId) {
		ToastUtil.showToast(msgId);
	}

	public final void showToast(String msg) {
		ToastUtil.showToast(msg);
	}

	/**
	 * Shown while the connection is lost; hideNetErrorDialog closes it on reconnect.
	 */
	public void showNetErrorDialog() {
		// The dialog is created on the first call and reused after that, so repeated calls show
		// the same dialog.
		if (netErrorDialog == null) {
			netErrorDialog = CustomProgressDialog.createDialog(this);
		}
		netErrorDialog.show();
	}

	public void hideNetErrorDialog() {
		if (netErrorDialog != null) {
			netErrorDialog.dismiss();
		}
	}
}
