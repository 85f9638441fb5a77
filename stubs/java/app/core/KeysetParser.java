// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

public final class KeysetParser { public static Keyset parse(byte[] bytes) { return new Keyset(); } }
