// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

public class FlagStore {
    public <T> T read(Flag<T> flag) { return flag.value; }
}
