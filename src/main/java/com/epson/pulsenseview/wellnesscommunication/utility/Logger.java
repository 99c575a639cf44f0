/*
 * Gates log output with a bitmask level: each method tests its own bit before writing anything. A
 * message goes to an installed LoggerInterface when one is set. Otherwise it goes to
 * android.util.Log, tagged with the calling class's simple name and prefixed with
 * "(File.java:line): ", both taken from the caller's stack frame. Both the level and the sink are
 * static and shared across the whole process.
 */
package com.epson.pulsenseview.wellnesscommunication.utility;

import android.util.Log;

import java.util.Locale;

public class Logger {

    private static LoggerInterface mLogger = null;

    private static final int LOG_LEVEL_ERROR = (1 << 4);
    private static final int LOG_LEVEL_WARNING = (1 << 3);
    private static final int LOG_LEVEL_INFO = (1 << 2);
    private static final int LOG_LEVEL_DEBUG = (1 << 1);
    private static final int LOG_LEVEL_VERBOSE = (1);

    /**
     * The default of 16 | 8 = 24 enables only error and warning; info (4), debug (2) and verbose
     * (1) are off until setLogLevel changes them.
     */
    private static int mLogLevel = LOG_LEVEL_ERROR | LOG_LEVEL_WARNING;

    public static void setLogger(LoggerInterface logger) {
        mLogger = logger;
    }

    /**
     * Replaces the whole mask rather than adding to it, and the bit constants are private, so
     * callers pass raw sums: 31 enables every level and 0 silences them all.
     */
    public static void setLogLevel(int level) {
        mLogLevel = level;
    }

    public static void e(String text) {
        if ((mLogLevel & LOG_LEVEL_ERROR) == LOG_LEVEL_ERROR) {
            if (mLogger != null) {
                mLogger.e(text);
            } else {
                // The stack is read only on the android.util.Log path; an installed logger
                // receives just the text, with no tag or location.
                StackTraceElement stackTraceElement = getStackTrace(2);
                Log.e(getTag(stackTraceElement), getHead(stackTraceElement) + text);
            }
        }
    }

    public static void w(String text) {
        if ((mLogLevel & LOG_LEVEL_WARNING) == LOG_LEVEL_WARNING) {
            if (mLogger != null) {
                mLogger.w(text);
            } else {
                StackTraceElement stackTraceElement = getStackTrace(2);
                Log.w(getTag(stackTraceElement), getHead(stackTraceElement) + text);
            }
        }
    }

    public static void i(String text) {
        if ((mLogLevel & LOG_LEVEL_INFO) == LOG_LEVEL_INFO) {
            if (mLogger != null) {
                mLogger.i(text);
            } else {
                StackTraceElement stackTraceElement = getStackTrace(2);
                Log.i(getTag(stackTraceElement), getHead(stackTraceElement) + text);
            }
        }
    }

    /**
     * Returns the caller's method name with "()" appended, so a call made inside post returns
     * "post()". It must be called directly from the method to be named, because any wrapper shifts
     * the frame found at depth 2.
     */
    public static String m() {
        StackTraceElement stackTraceElement = getStackTrace(2);
        return stackTraceElement.getMethodName() + "()";
    }

    public static void d(String text) {
        if ((mLogLevel & LOG_LEVEL_DEBUG) == LOG_LEVEL_DEBUG) {
            if (mLogger != null) {
                mLogger.d(text);
            } else {
                StackTraceElement stackTraceElement = getStackTrace(2);
                Log.d(getTag(stackTraceElement), getHead(stackTraceElement) + text);
            }
        }
    }

    public static void v(String text) {
        if ((mLogLevel & LOG_LEVEL_VERBOSE) == LOG_LEVEL_VERBOSE) {
            if (mLogger != null) {
                mLogger.v(text);
            } else {
                StackTraceElement stackTraceElement = getStackTrace(2);
                Log.v(getTag(stackTraceElement), getHead(stackTraceElement) + text);
            }
        }
    }

    // depth 0 is this method, 1 the Logger method, 2 the code that called the Logger
    private static StackTraceElement getStackTrace(int depth) {
        // Building a Throwable captures the whole stack on every logged call, which is why this is
        // done only after the level check passes.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        return stackTrace[depth];
    }

    private static String getTag(StackTraceElement stackTraceElement) {
        return getSimpleClassName(stackTraceElement.getClassName());
    }

    private static String getHead(StackTraceElement stackTraceElement) {
        return String.format(Locale.JAPANESE, "(%s:%d): ", stackTraceElement.getFileName(),
                stackTraceElement.getLineNumber());
    }

    /**
     * Keeps the text after the last dot, so "a.b.Foo$1" becomes "Foo$1"; a name with no dot is
     * returned whole.
     */
    private static String getSimpleClassName(String name) {
        int lastIndex = name.lastIndexOf('.');
        if (lastIndex < 0) {
            return name;
        }
        return name.substring(lastIndex + 1);
    }
}
