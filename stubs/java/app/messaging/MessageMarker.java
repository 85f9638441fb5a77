// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/ads and app/support call.
package app.messaging;

public interface MessageMarker {}
