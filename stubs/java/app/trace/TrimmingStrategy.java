// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/mediation call.
package app.trace;

public interface TrimmingStrategy { StackTraceElement[] trimStackTrace(StackTraceElement[] trace); }
