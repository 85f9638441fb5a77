// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

public final class KeysetHandles { public static KeysetHandle fromKeyset(Keyset keyset) { return new KeysetHandle(); } }
