// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/ads and app/support call.
package app.runtime;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Services {
    public static final Services current = new Services();
    public final AdUtil adUtil = new AdUtil();

    public static final class AdUtil {
        public boolean isExcluded(Object key) { return false; }
        public JSONObject toJson(Map<?, ?> map) throws JSONException { return new JSONObject(map); }
    }
}
