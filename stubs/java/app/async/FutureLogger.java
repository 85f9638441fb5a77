// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.async;

import android.util.Log;

import app.core.PendingResult;

public final class FutureLogger {
    public static void logFailures(PendingResult<?> result, String name) {
        result.whenComplete((value, error) -> { if (error != null) Log.e("FutureLogger", name, error); });
    }
}
