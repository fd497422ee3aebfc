/*
 * Logs an info message to Logcat and, when StoragePaths.isLogToFile() is true, also appends it to
 * a daily file in StoragePaths.logDir.
 */
package com.evletix.chat.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

/**
 * 日志文件打印类
 */
public final class Logger {
    public static int logInfo(String tag, String content) {
        if (StoragePaths.isLogToFile()) {
            writeLogToFile(tag, content);
        }
        // Logcat gets the message whether or not the file write happens, and the return value is
        // Log.i's.
        return Log.i(tag, content);
    }

    /**
     * 输出普通消息到日志文件
     *
     * @param tag
     * @param content
     */
    private synchronized static void writeLogToFile(String tag, String content) {
        // Synchronized on the class so that concurrent lines do not interleave. Each day gets its
        // own yyyy-MM-dd.log file, and lines are appended as "yyyy-MM-dd HH:mm:ss tag content"
        // followed by CRLF. Any failure is printed and dropped.
        try {
            File fp = new File(StoragePaths.logDir);
            if (!fp.exists()) {
                fp.mkdirs();
            }

            String date = DateFormatUtil.formatDate("yyyy-MM-dd", new Date());
            String filePath = StoragePaths.logDir + date + ".log";
            try (FileWriter fw = new FileWriter(filePath, true)) {
                String str = DateFormatUtil.formatDate("yyyy-MM-dd HH:mm:ss ", new Date()) + tag + " " + content + "\r\n";
                fw.write(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
