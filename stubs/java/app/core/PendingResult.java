// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

import java.util.concurrent.CompletableFuture;

public class PendingResult<T> extends CompletableFuture<T> {}
