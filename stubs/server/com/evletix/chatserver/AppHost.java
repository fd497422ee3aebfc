// Plays, for the start command and the tests, the hosts that Robolectric does not fill: the launcher
// or watch app that binds the user id and names the channel, storage permission and free space, and
// the settings that point the app at the chat server stand-in on this machine.
package com.evletix.chatserver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.function.BooleanSupplier;

public final class AppHost {
    public static final String LAUNCHER = "com.jx.launcher";
    public static final String WATCH = "com.evletix.watch";

    /** Points ServerConfig at the server; it reads these once, so every server of a run takes the same ports. */
    public static void useServer(ChatServer server) {
        ShadowSystemProperties.override("jx.chat.host", "127.0.0.1");
        ShadowSystemProperties.override("jx.chat.port", String.valueOf(server.port()));
        ShadowSystemProperties.override("jx.chat.baseurl", "http://127.0.0.1:" + server.httpPort());
    }

    /** Installs the host package with its channel and binds its info service, answering getCount() with the user id. */
    public static void play(String pkg, final int userId, String channel) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("UMENG_CHANNEL", channel);
        shadowOf(app.getPackageManager()).installPackage(info);
        IBinder binder = LAUNCHER.equals(pkg) ? new com.jx.launcher.DataController.Stub() {
            public byte[] getData() { return new byte[0]; }
            public String getName() { return ""; }
            public void refresh() { }
            public int getCount() { return userId; }
            public String getLabel() { return ""; }
            public IBinder asBinder() { return this; }
        } : new com.evletix.watch.DataController.Stub() {
            public int getCount() { return userId; }
            public IBinder asBinder() { return this; }
        };
        Intent intent = new Intent("com.evletix.aidl.watchinfo").setPackage(pkg);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(pkg, pkg + ".InfoService"), binder);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /** Runs the main looper until the condition holds, while the socket threads work; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
