// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.services;

import app.core.AppSettings;

public final class AdServices {
    public static final AdServices instance = new AdServices();
    public final AppSettings settings = new AppSettings();
}
