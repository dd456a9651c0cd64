package app.net;

import android.util.Log;

/**
 * Writes one line to the Android log, at its level, naming the class and method that called it.
 */
public final class DebugLog {

    private final static String TAG = "HttpAccess";

    public static void log() {
        Log.d(TAG, caller());
    }

    public static void info() {
        Log.i(TAG, caller());
    }

    public static void error() {
        Log.e(TAG, caller());
    }

    // Element 0 is this method, 1 the level method, 2 its caller.
    private static String caller() {
        StackTraceElement element = new Throwable().getStackTrace()[2];
        return element.getClassName() + "." + element.getMethodName();
    }
}
