// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

import java.util.Collections;

public final class RegistryConfig {
    public static final RegistryConfig current = new RegistryConfig();
    public Iterable<KeyTypeEntry> getEntries() { return Collections.emptyList(); }
}
