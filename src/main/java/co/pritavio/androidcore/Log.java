/*
 * Static pass-throughs to android.util.Log at debug and error level; each turns the message into a
 * string with String.valueOf before logging, and the three-argument error form passes the
 * throwable on for its stack trace.
 */
package co.pritavio.androidcore;

/**
 * Logging front for the app: forwards to android.util.Log. Messages are often e.getMessage(), which
 * may be null, so a null message is logged as "null" instead of making android.util.Log throw.
 */
public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, String.valueOf(message), throwable);
    }
}
