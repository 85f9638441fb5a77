package app.data;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import xc.a0_2;
import xc.r_2;
import xc.u_2;
import xc.w_2;
import xc.y_2;

public class HttpClientHolder {

    public static volatile HttpClientHolder instance;
    public final w_2 client;

    public final Map<String, String> headers = new HashMap<>();

    public HttpClientHolder() {
        // Each new instance replaces the shared one, so calling this constructor directly changes
        // what getInstance returns.
        instance = this;

        CookieManager cookieManager = new CookieManager();
        // Cookies from every server are accepted, kept in memory and shared by all requests sent
        // through this client.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        w_2.a_2 builder = new w_2.a_2();
        builder.j = new u_2(cookieManager);

        long timeoutSec = 10;
        long readTimeoutSec = 10;
        long pingIntervalSec = 30;

        TimeUnit unit = TimeUnit.SECONDS;

        builder.r = yc.c_2.b("timeout", timeoutSec, unit);
        builder.s = yc.c_2.b("timeout", pingIntervalSec, unit);
        builder.t = yc.c_2.b("timeout", readTimeoutSec, unit);

        client = new w_2(builder);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized HttpClientHolder getInstance() {
        if (instance == null) {
            instance = new HttpClientHolder();
        }
        return instance;
    }

    public y_2 buildRequest(String url, Map<String, String> extra) {
        y_2.a_2 builder = new y_2.a_2();
        builder.d(url);

        // Works on a copy, so extras override a default with the same key without changing
        // headers. Keys are case-sensitive, so "Accept" and "accept" are both added.
        Map<String, String> finalHeaders = new HashMap<>(headers);
        if (extra != null) {
            for (Map.Entry<String, String> e : extra.entrySet()) {
                // Entries with a null key or value are skipped.
                if (e.getKey() != null && e.getValue() != null) {
                    finalHeaders.put(e.getKey(), e.getValue());
                }
            }
        }

        for (Map.Entry<String, String> e : finalHeaders.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                String name = e.getKey();
                String value = e.getValue();

                getbuildheader(builder, name, value);
            }
        }

        return builder.a();
    }

    // Validates the header name and value, then adds them to the request builder's headers.
    private static void getbuildheader(y_2.a_2 req, String name, String value) {
        r_2.a_2 hb = req.c;
        Objects.requireNonNull(hb);
        r_2.b_2 headerCheck = r_2.w;
        headerCheck.a(name);
        headerCheck.b(value, name);
        hb.a(name, value);
    }

    public a0_2 execute(y_2 request) {
        w_2 okClient = client;
        Objects.requireNonNull(okClient);
        return FirebasePerfOkHttpClient.execute(
                new bd.e_2(okClient, request, false)
        );
    }
}
