// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.config;

import java.util.Collections;

/** No flag is overridden: the snapshot is empty. */
public final class FlagSource {
    public static final FlagSource instance = new FlagSource();
    public FlagSource fetch() { return this; }
    public Object snapshot() { return Collections.emptyMap(); }
}
