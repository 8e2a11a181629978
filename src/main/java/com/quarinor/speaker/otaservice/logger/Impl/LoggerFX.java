/*
 * Mirrors each log entry to logcat and, once init has chosen a file, appends it with a timestamp
 * and level letter to a file named after the tag. init and all writers share the static file
 * reference under the class lock, and before init entries go to logcat only.
 */
package com.quarinor.speaker.otaservice.logger.Impl;

import android.util.Log;

import com.quarinor.speaker.otaservice.upgrade.SysOTAGlobal;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each entry to logcat under its tag and, once init has run, appends it to the log file
 * in SysOTAGlobal.OTA_LOG_FILE_PATH.
 */
public class LoggerFX {
    /**
     * Indexed by the Android priority constant, so VERBOSE 2 gives 'V', DEBUG 3 gives 'D' and
     * ERROR 6 gives 'E'; the first two characters only fill indexes 0 and 1.
     */
    private static final String LEVELS = "??VDIWEA";
    private static File sLogFile = null;

    public static synchronized void init(String tag, String logDir) {
        File dir = new File(SysOTAGlobal.OTA_LOG_FILE_PATH);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(tag, "LoggerFX: can not create " + dir + " under " + logDir);
        }
        sLogFile = new File(dir, tag + ".log");
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    private static synchronized void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
        if (sLogFile == null) {
            return;
        }
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The file is opened in append mode and closed for each entry, so every line is on disk
        // when log returns; a failed write is logged to logcat and not thrown.
        try (FileWriter writer = new FileWriter(sLogFile, true)) {
            writer.write(time + " " + LEVELS.charAt(priority) + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e(tag, "LoggerFX: write " + sLogFile + " failed: " + e);
        }
    }
}
