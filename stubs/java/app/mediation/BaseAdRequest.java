// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/mediation call.
package app.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

public class BaseAdRequest {
    public BaseAdRequest(Context context, String adUnitId, Bundle serverParameters, Bundle nonPersonalizedExtras, boolean isTesting, Location location, int tagForChildDirectedTreatment, int tagForUnderAgeOfConsent, String first, String second) {}
}
