/*
 * Keeps one shared logger that sends each message to the Android log and appends a timestamped
 * line, plus any stack trace, to <name>.log in the external storage directory. The two-argument
 * overloads use the name as the tag as well. A failed file write is reported through Log.w and
 * otherwise ignored, so logging never throws to the caller.
 */
package com.solroro.cloud.push;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each entry to the Android log under its tag and appends it, timestamped, to the log file
 * named after the entry's name on external storage. Logging goes on when the file can't be written.
 */
public class LogToSDCard {
    private static LogToSDCard instance;

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls still share
     * one object.
     */
    public static synchronized LogToSDCard getInstance() {
        if (instance == null) {
            instance = new LogToSDCard();
        }
        return instance;
    }

    public void debug(String tag, String name, String message) {
        Log.d(tag, message);
        append(name, "DEBUG", message, null);
    }

    public void debug(String name, String message) {
        debug(name, name, message);
    }

    public void info(String tag, String name, String message) {
        Log.i(tag, message);
        append(name, "INFO", message, null);
    }

    public void info(String name, String message) {
        info(name, name, message);
    }

    public void warn(String tag, String name, String message) {
        Log.w(tag, message);
        append(name, "WARN", message, null);
    }

    public void error(String tag, String name, String message) {
        error(tag, name, message, null);
    }

    public void error(String tag, String name, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        append(name, "ERROR", message, throwable);
    }

    /**
     * Synchronized so that lines and stack traces from different threads do not interleave within
     * a file.
     */
    private synchronized void append(String name, String level, String message, Throwable throwable) {
        File file = new File(Environment.getExternalStorageDirectory(), name + ".log");
        // Opens the file in append mode for each entry and closes it at the end of the try, so
        // earlier entries are kept and nothing stays open between calls.
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            // A new formatter on each call, because SimpleDateFormat must not be shared between
            // threads; the US locale keeps the digits and format fixed.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            out.println(time + " " + level + " " + message);
            if (throwable != null) {
                throwable.printStackTrace(out);
            }
        } catch (IOException | RuntimeException ex) {
            Log.w(name, "Cannot write the log file " + file + ": " + ex);
        }
    }
}
