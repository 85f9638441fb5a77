// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

import android.content.Context;
import android.util.Log;

public final class ErrorReporter {
    public static ErrorReporter forContext(Context context, Object versionInfo) { return new ErrorReporter(); }

    public void report(Throwable error, String where) { Log.e("ErrorReporter", where, error); }
}
