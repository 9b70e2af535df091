/*
 * Wraps android.util.Log so every tag carries the Qik prefix, and verbose and debug output appears
 * only in dev builds, as decided once by QikUtil.isDev when the class loads. Each method rewrites
 * the tag with appendTag, then forwards to the matching Log call and returns its result. Gated
 * levels return 0 when off, while info, warn and error always log.
 */
package com.obnetra.android.utilities;

import android.util.Log;

import com.obnetra.android.exception.ExceptionTools;

public final class QLog {
    private static final QLog _instance = new QLog();

    public static final boolean isDebugBuild = QikUtil.isDev();
    public static final boolean LOGDEBUG = isDebugBuild;
    public static final boolean LOGVERBOSE = isDebugBuild;
    public static final boolean LOGINFO = true;
    public static final boolean LOGWARN = true;
    public static final boolean LOGERROR = true;
    public static final String TAG = "";
    public static final String TAG_PREFIX = "Qik";
    final String formatString = "\r\n[%s][%2d]%s> %s";
    Object locker = new Object();

    private QLog() {
    }

    /**
     * Returns the single eagerly created instance; the private constructor prevents any other.
     */
    public static QLog getInstance() {
        assert _instance != null;
        return _instance;
    }

    /**
     * A tag already starting with Qik is kept as it is, since TAG is empty; any other tag gets the
     * prefix, so Network becomes QikNetwork and a null tag becomes Qiknull.
     */
    private static String appendTag(String tag) {
        String result = null;

        if (tag != null && tag.indexOf(TAG_PREFIX) == 0) {
            result = TAG + tag;
        } else {
            result = TAG_PREFIX + tag;
        }
        return result;
    }

    /**
     * Here the message, not a tag, goes through appendTag, and it is logged under the empty TAG at
     * verbose level.
     */
    public static int nln(String message) {
        int result = 0;
        String appendedTag = appendTag(message);
        if (LOGVERBOSE)
            result = Log.v(TAG, appendedTag);
        return result;
    }

    public static int v(String tag, String message) {
        int result = 0;
        String appendedTag = appendTag(tag);
        if(LOGVERBOSE)
            result = Log.v(appendedTag, message);
        return result;
    }

    public static int v(String tag, String message, Throwable tr) {
        int result = 0;
        String appendedTag = appendTag(tag);
        if(LOGVERBOSE)
            result = Log.v(appendedTag, message, tr);
        return result;
    }

    public static int d(String tag, String message) {
        int result = 0;
        String appendedTag = appendTag(tag);
        if(LOGDEBUG)
            result = Log.d(appendedTag, message);
        return result;
    }

    public static int d(String tag, String message, Throwable tr) {
        int result = 0;
        String appendedTag = appendTag(tag);
        if(LOGDEBUG)
            result = Log.d(appendedTag, message, tr);
        return result;
    }

    public static int i(String tag, String message) {
        return Log.i(appendTag(tag), message);
    }

    public static int i(String tag, String message, Throwable tr) {
        return Log.i(appendTag(tag), message, tr);
    }

    public static int w(String tag, String message) {
        return Log.w(appendTag(tag), message);
    }

    /**
     * Logs the warning, then writes the throwable's stack trace to a file through ExceptionTools.
     */
    public static int w_hoptoad(String tag, String message, Throwable tr) {
        int result = w(tag, message, tr);
        ExceptionTools.saveStackTraceToFile(tr);
        return result;
    }

    public static int w(String tag, String message, Throwable tr) {
        return Log.w(appendTag(tag), message, tr);
    }

    public static int w(String tag, Throwable tr) {
        return Log.w(appendTag(tag), tr);
    }

    public static int e(String tag, String message) {
        return Log.e(appendTag(tag), message);
    }

    public static int e(String tag, String message, Throwable tr) {
        return Log.e(appendTag(tag), message, tr);
    }
}
