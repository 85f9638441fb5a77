// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

import java.lang.reflect.Method;

public interface MethodResolver { Method resolve(String first, String second); }
