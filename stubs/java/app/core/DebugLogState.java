// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

public final class DebugLogState {
    public static final Object lock = new Object();
    public static boolean enabled;
}
