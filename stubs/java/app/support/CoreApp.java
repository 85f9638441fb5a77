// Stand-in for the Firebase SDK's app-core internals that app/support calls (not rebuilt): only those members.
package app.support;

import java.util.HashMap;
import java.util.Map;

import com.google.firebase.inject.Provider;

public class CoreApp {
    public interface StateChangeListener { void onStateChanged(boolean connected); }

    public interface StateHandler { void handle(); }

    public static final class Components {
        public final Map<Class<?>, Object> instances = new HashMap<>();
        public Object lookup(Class<?> type) { return instances.get(type); }
    }

    public final String key;
    public final Provider<StateHandler> handler;
    public final Components components = new Components();

    public CoreApp(String key, Provider<StateHandler> handler) {
        this.key = key;
        this.handler = handler;
    }

    public String getKey() { return key; }
}
