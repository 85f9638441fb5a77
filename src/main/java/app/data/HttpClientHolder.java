/*
 * Holds one OkHttp client shared by the app, configured with an in-memory cookie store that
 * accepts all cookies, optional server redirection and fixed timeouts. It also keeps a map of
 * default headers that is added to every request built here. Callers get the holder through
 * getInstance, build a Request with buildRequest and run it synchronously with execute. execute
 * routes the call through Firebase Performance's OkHttp wrapper for monitoring.
 */
package app.data;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import cz.dornetix.ikiosek.BuildConfig;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClientHolder {

    /**
     * Assigned by the constructor itself as well as by getInstance; volatile so the reference is
     * seen across threads.
     */
    public static volatile HttpClientHolder instance;
    public final OkHttpClient client;

    /**
     * Default headers copied into every request built by buildRequest; entries with a null key or
     * value are skipped.
     */
    public final Map<String, String> headers = new HashMap<>();

    public HttpClientHolder() {
        instance = this;

        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cookieJar(new JavaNetCookieJar(cookieManager));
        // Every request of the app passes here: with BuildConfig.SERVER set, it goes to that
        // server instead (scheme, host and port replaced; path and query kept).
        if (!BuildConfig.SERVER.isEmpty()) {
            // The server URL is parsed once, at construction; HttpUrl.get throws if it is not a
            // valid http or https URL.
            HttpUrl server = HttpUrl.get(BuildConfig.SERVER);
            builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
                    .scheme(server.scheme()).host(server.host()).port(server.port()).build()).build()));
        }

        // Connect and write wait at most 10 seconds and reads 30, so a stalled transfer ends in an
        // exception that Fetcher reports as -2.
        long connectTimeoutSec = 10;
        long writeTimeoutSec = 10;
        long readTimeoutSec = 30;

        TimeUnit unit = TimeUnit.SECONDS;

        builder.connectTimeout(connectTimeoutSec, unit);
        builder.readTimeout(readTimeoutSec, unit);
        builder.writeTimeout(writeTimeoutSec, unit);

        client = builder.build();
    }

    /**
     * Lazily creates the holder on first use; synchronized so that concurrent first callers get
     * the same instance.
     */
    public static synchronized HttpClientHolder getInstance() {
        if (instance == null) {
            instance = new HttpClientHolder();
        }
        return instance;
    }

    public Request buildRequest(String url, Map<String, String> extra) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        // Copies the defaults so that extra entries override them for this request only, leaving
        // the shared map unchanged. For example, defaults {A=1} with extra {A=2, B=null} send only
        // A=2.
        Map<String, String> finalHeaders = new HashMap<>(headers);
        if (extra != null) {
            for (Map.Entry<String, String> e : extra.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    finalHeaders.put(e.getKey(), e.getValue());
                }
            }
        }

        for (Map.Entry<String, String> e : finalHeaders.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                String name = e.getKey();
                String value = e.getValue();

                addHeader(builder, name, value);
            }
        }

        return builder.build();
    }

    // Validates the header name and value, then adds them to the request builder's headers.
    private static void addHeader(Request.Builder req, String name, String value) {
        req.addHeader(name, value);
    }

    public Response execute(Request request) throws java.io.IOException {
        OkHttpClient okClient = client;
        Objects.requireNonNull(okClient);
        // Blocks the calling thread until the response headers arrive; the caller must close the
        // returned response.
        return FirebasePerfOkHttpClient.execute(
                okClient.newCall(request)
        );
    }
}
