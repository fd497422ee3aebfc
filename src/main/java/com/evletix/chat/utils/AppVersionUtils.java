/*
 * Static helpers that read this app's package info, process state and display metrics from a
 * Context. The package lookups return a fallback value instead of throwing when the package is not
 * found.
 */
package com.evletix.chat.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.util.List;

public final class AppVersionUtils {

    /**
     * Empty when the package cannot be found.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 0 when the package cannot be found.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * True when this app's process is running but not in the foreground.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // When this returns null, or no process has the package's name, the method reports false,
        // meaning not in the background.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Processes are matched by name, so only the process named exactly after the
                // package is checked.
                if (process.processName.equals(context.getPackageName())) {
                    // Any importance other than foreground, such as visible or service, counts as
                    // background.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
