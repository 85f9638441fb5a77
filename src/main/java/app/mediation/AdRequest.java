/*
 * Holds the settings for one mediated ad request: context, ad unit id, server parameters and
 * extras, test mode, location, audience tags, content rating and ad string. It does this by
 * handing them to BaseAdRequest.
 */
package app.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import app.ads.TargetingParameters;

/**
 * Ad request with the given parameters.
 */
public class AdRequest extends BaseAdRequest {
	/**
	 * Creates a new instance.
	 */
	public AdRequest(@RecentlyNonNull Context context,
                     @RecentlyNonNull String adUnitId,
                     @RecentlyNonNull Bundle serverParameters,
                     @RecentlyNonNull Bundle nonPersonalizedExtras,
                     boolean isTesting,
                     Location location,
                     int tagForChildDirectedTreatment,
                     int tagForUnderAgeOfConsent,
                     @RecentlyNonNull String maxAdContentRating,
                     TargetingParameters targetingParameters,
                     @RecentlyNonNull String adString) {
		// Forwards the arguments to BaseAdRequest, with maxAdContentRating placed before adString
		// in this call.
		super(context, adUnitId, serverParameters, nonPersonalizedExtras, isTesting, location, tagForChildDirectedTreatment, tagForUnderAgeOfConsent, maxAdContentRating, adString);
	}
}
