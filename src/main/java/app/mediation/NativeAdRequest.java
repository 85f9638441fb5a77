/*
 * Builds a native ad request by passing its constructor arguments up to BaseAdRequest.
 */
package app.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import app.core.NativeOptions;

public class NativeAdRequest extends BaseAdRequest {

    public NativeAdRequest(Context context, String adUnitId, Bundle serverParameters, Bundle nonPersonalizedExtras, boolean isTesting, Location location, int tagForChildDirectedTreatment, int tagForUnderAgeOfConsent, String adString, String maxAdContentRating, NativeOptions nativeOptions) {
		// The super call passes the arguments in this constructor's own parameter order.
		super(context, adUnitId, serverParameters, nonPersonalizedExtras, isTesting, location, tagForChildDirectedTreatment, tagForUnderAgeOfConsent, adString, maxAdContentRating);
	}
}
