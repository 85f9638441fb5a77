// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

import java.security.GeneralSecurityException;

/** No key catalogue is registered here. */
public final class KeyRegistry {
    public static Catalogue<?> getCatalogue(String name) throws GeneralSecurityException { throw new GeneralSecurityException("no catalogue " + name); }
    public static void registerPrimitiveWrapper(Object wrapper) {}
    public static void registerKeyManager(Object manager, boolean newKeyAllowed) {}
}
