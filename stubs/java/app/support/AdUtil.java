// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/ads and app/support call.
package app.support;

import android.os.Handler;
import android.os.Looper;

public final class AdUtil { public static final Handler uiHandler = new Handler(Looper.getMainLooper()); }
