// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

import android.util.Base64;

public final class Base64Codec {
    /** Throws IllegalArgumentException on bad input. */
    public static byte[] decode(String value, boolean unused) { return Base64.decode(value, Base64.DEFAULT); }
}
