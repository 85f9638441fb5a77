// Stand-in for the Firebase SDK's app-core internals that app/support calls (not rebuilt): only those members.
package app.inject;

public interface InstanceProvider<T> { T get(); }
