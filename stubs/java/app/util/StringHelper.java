// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.util;

public final class StringHelper {
    public static String concat(int capacity, String text, int number) { return new StringBuilder(capacity).append(text).append(number).toString(); }
}
