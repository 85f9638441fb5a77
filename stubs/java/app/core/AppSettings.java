// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

import android.content.Context;

public class AppSettings {
    public Context appContext;
    public Object versionInfo;
}
