/*
 * Logs each URL and pings it over HTTP through the parent unless its scheme matches.
 */
package app.ads;

import android.net.Uri;

import app.support.AdLog;

public final class OdaUrlPinger extends UrlPinger {
    public OdaUrlPinger(HttpTransport http, String httpUrl) {
        super(httpUrl);
    }

    @Override
    public final void ping(String url) {
        AdLog.debug("LeibnizHttpUrlPinger pinging URL: " + url);
        // Uri.getScheme can return null, which never equals the constant and so takes the HTTP
        // path.
        if ("".equals(Uri.parse(url).getScheme())) {
            // No HTTP ping for URLs whose scheme matches.
        } else {
            AdLog.debug("URL does not match oda:// scheme, falling back on HttpUrlPinger");
            super.ping(url);
        }
    }

}
