// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

/** A flag that answers its default value. */
public final class Flag<T> {
    public final T value;
    public Flag(T value) { this.value = value; }
    public T value() { return value; }
    public T getValue() { return value; }
}
