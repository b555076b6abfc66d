package cn.peldalio.app.update.util;

/**
 * Logging is disabled; every call is a no-op.
 */
public class Log {

    private static final String TAG = "APP_UPDATE_LOG";

    public static void d(String tag, Object... args) {
    }

    public static void e(String tag, Object... args) {
    }

    public static void d(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }

}
