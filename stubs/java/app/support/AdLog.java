// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/ads and app/support call.
package app.support;

import android.util.Log;

public final class AdLog {
    private static final String TAG = "Ads";

    public static void debug(String message) { Log.d(TAG, message); }
    public static void info(String message) { Log.i(TAG, message); }
    public static void logEvent(String message) { Log.i(TAG, message); }
    public static void warning(String message) { Log.w(TAG, message); }
    public static void warn(String message, Throwable error) { Log.w(TAG, message, error); }
}
