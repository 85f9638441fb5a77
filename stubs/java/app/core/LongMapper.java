// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

public interface LongMapper { long passThroughLong(long value); }
