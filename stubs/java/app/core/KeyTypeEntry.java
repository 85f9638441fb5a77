// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

public interface KeyTypeEntry {
    String getTypeUrl();
    String getPrimitiveName();
    String getCatalogueName();
    boolean isNewKeyAllowed();
}
