// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

public final class AdFlags {
    public static final Flag<String> KEYSET = new Flag<>("");
    public static final Flag<Boolean> REGEX_CASE_INSENSITIVE = new Flag<>(false);
}
