/*
 * Fixes the app's directory layout under a chat folder on external storage. It also holds a few
 * process-wide flags: the server time offset, the login state, and whether Logger also writes to a
 * file.
 */
package com.evletix.chat.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class StoragePaths {
    /**
     * Every path ends with a separator so that names can be appended directly, and each is
     * computed once at class load.
     */
    public static final String rootDir = Environment.getExternalStorageDirectory()
            .getPath() + File.separator + "chat" + File.separator;
    public static final String downloadDir = rootDir + "download" + File.separator;
    public static final String dubDir = rootDir + "dub" + File.separator;
    public static final String photoDir = rootDir + "photo" + File.separator;

    public static final String crashDir = rootDir + "crash" + File.separator;
    public static final String tempDir = rootDir + "temp" + File.separator;
    public static final String logDir = rootDir + "log" + File.separator;
    public static final String recordDir = rootDir + "record" + File.separator;


    private static Context appContext = null;
    /**
     * Until set, the offset is 0 and loggedIn and logToFile are false.
     */
    private static long serverTimeOffset = 0;
    private static boolean loggedIn = false;
    private static boolean logToFile = false;
    private static boolean initialized = false;
    private static boolean paused = false;

    public static void setServerTimeOffset(long serverTimeOffset) {
        StoragePaths.serverTimeOffset = serverTimeOffset;
    }

    public static long getServerTimeOffset() {
        return serverTimeOffset;
    }

    public static void setLoggedIn(boolean loggedIn) {
        StoragePaths.loggedIn = loggedIn;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static boolean isLogToFile() {
        return logToFile;
    }

}
