/*
 * Static logging wrapper over android.util.Log. Every level method drops the message unless debug
 * is on; otherwise it logs under the shared project name, with the caller's tag in brackets. The
 * project name and debug flag are global, so setProject or setDebug changes logging for all
 * callers at once.
 */
package com.fenrimex.ad.Utils;

import android.util.Log;

public class Logger {

    private static final String TAG = Logger.class.getSimpleName();

    private static boolean debugEnabled = false;

    private static String projectName = "bannerkit sdk";

    /**
     * The message is formatted only when args is non-null. A call with no varargs still passes an
     * empty array, so the message goes through String.format anyway. Example: tag "Web", message
     * "Url: %s" and arg "x" give "[Web] Url: x".
     */
    private static String buildMessage(String tag, String message, Object... args) {
        return "[" + tag + "] " + (args != null ? String.format(message, args) : message);
    }

    public static void d(String tag, String message, Object... args) {
        if (debugEnabled) {
            Log.d(projectName, buildMessage(tag, message, args));
        }
    }

    public static void e(String tag, String message, Object... args) {
        if (debugEnabled) {
            Log.e(projectName, buildMessage(tag, message, args));
        }
    }

    public static String getProjectName() {
        return projectName;
    }

    public static void i(String tag, String message, Object... args) {
        if (debugEnabled) {
            Log.i(projectName, buildMessage(tag, message, args));
        }
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    public static void setDebug(boolean debug) {
        debugEnabled = debug;
    }

    public static void setProject(String project, boolean debug) {
        projectName = project;
        debugEnabled = debug;
    }

    public static void v(String tag, String message, Object... args) {
        if (debugEnabled) {
            Log.v(projectName, buildMessage(tag, message, args));
        }
    }

    public static void w(String tag, String message, Object... args) {
        if (debugEnabled) {
            Log.w(projectName, buildMessage(tag, message, args));
        }
    }
}
