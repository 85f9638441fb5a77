// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.debug;

import android.content.Context;

import app.core.PendingResult;

public final class DebugLogUpdater {
    public DebugLogUpdater(Context context) {}

    public PendingResult<Void> update() {
        PendingResult<Void> result = new PendingResult<>();
        result.complete(null);
        return result;
    }
}
