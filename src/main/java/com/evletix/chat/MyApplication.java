/*
 * Runs once at process start. It stores the application for getInstance and its context in
 * appContext, subscribes a ScreenReceiver to screen on and off broadcasts, and gives OkGo a shared
 * OkHttp client that carries ExceptionInterceptor.
 */
package com.evletix.chat;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evletix.chat.receiver.ScreenReceiver;
import com.evletix.chat.utils.ExceptionInterceptor;
import com.lzy.okgo.OkGo;

import okhttp3.OkHttpClient;

public class MyApplication extends Application {
    private static MyApplication instance;
    public static Context appContext;

    /**
     * True while the screen is on; ScreenReceiver keeps it in step.
     */
    public boolean screenOn = true;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this assignment has run.
        instance = this;
        appContext = getApplicationContext();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts reach only receivers registered in code, so this
        // registration cannot be moved to the manifest.
        registerReceiver(new ScreenReceiver(), filter);

        // Every HTTP failure reaches the callbacks as an IOException.
        OkGo.getInstance().setOkHttpClient(new OkHttpClient.Builder()
                .addInterceptor(new ExceptionInterceptor()).build());
    }
}
