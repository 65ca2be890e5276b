package com.prinevia.zdetection.utils;

import android.util.Log;

import com.prinevia.config.Version;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ZLog {
	public static String tag = "ZDetection";

    /**
     * The Z pattern writes the zone as an offset such as +0700.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * Returns short level name for android log priority.
     */
    private static String levelName(final int level) {
        switch (level) {
            case Log.VERBOSE: return "V";
            case Log.DEBUG: return "D";
            case Log.INFO: return "I";
            case Log.WARN: return "W";
            case Log.ERROR: return "E";
            case Log.ASSERT: return "A";
        }
        // Priorities outside the six Android levels are shown as "U".
        return "U";
    }

    /**
     * Print the given log level entry, unless this is a release build. The arguments are
     * appended as key=value pairs separated by commas.
     */
    private static void log(final int level, final String message, final Object... args) {

        // Release builds write nothing to logcat. errorException still prints its stack trace to
        // stderr.
        if (!Version.IS_RELEASE_VER) {
            final StringBuffer sb = new StringBuffer();

            sb.append(dateFormat.format(new Date()));                           // 2005-07-24T12:34:56+0700

            sb.append(" - ").append( levelName(level) );                        // level letter

            sb.append(" - ");
            // " - " separates the fields, so it is replaced inside the message. Newlines are
            // escaped so each entry stays on one logcat line.
            sb.append( (message == null ? "null" : message.replace(" - ", ".").replace("\n", "\\ ") )); // single log line

            if (args.length > 0) {
                sb.append(" - ");   // space dash space ends message
                sb.append("(");

                // index cycles 0,1,2,1,2..., so args are read as alternating key and value. For
                // example, ("a",1,"b",2) gives "(a=1,b=2)". With an odd count, the last key has no
                // "=".
                int index = 0;
                for (final Object object : args) {

                    if (index == 1) sb.append("="); // between key and value
                    if (index == 2) sb.append(","); // between pairs

                    index++;
                    if (index>2) index=1;

                    // A null argument is appended as the text "null".
                    sb.append(object == null ? null : object.toString().replace("\n", "\\") );
                }
                sb.append(")");
            }

            Log.println(level, tag, sb.toString());
        }
    }

    /**
     * Logs a debug level message.
     */
    public static void d(final String message, final Object... args) {
        log(Log.DEBUG, message, args);
    }

    /**
     * Logs an error level message.
     */
    public static void e(final String message, final Object... args) {
        log(Log.ERROR, message, args);
    }

    /**
     * Logs the exception at error level.
     */
    public static void errorException(final String message, final Throwable exception) {
        final StringWriter sw = new StringWriter();
        // The full stack trace becomes the value of the key "exception". Its newlines are turned
        // into backslashes by log().
        exception.printStackTrace(new PrintWriter(sw));
        log(Log.ERROR, message, "exception", sw.toString());
        // This runs even when log() is disabled in release builds.
        exception.printStackTrace();
    }

    /**
     * Simple and brief informational log message.
     */
    public static void i(final String message, final Object... args) {
        log(Log.INFO, message, args);
    }

    /**
     * Logs the exception at info level.
     */
    public static void infoException(final String message, final Throwable exception) {
        final StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));
        log(Log.INFO, message, "exception", sw.toString());
    }

    /**
     * Logs an warning level log message.
     */
    public static void w(final String message, final Object... args) {
        log(Log.WARN, message, args);
    }
}
