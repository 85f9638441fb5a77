// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/ads and app/support call.
package app.callbacks;

public final class CallbackAdapter { public CallbackAdapter(Object operation, int kind) {} }
