package app.mediation;

import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import app.ads.AdFormat;

/**
 * Request object to be used to generate an ad signals string.
 */
public class AdSignalsRequest {

	/**
	 * The arguments are not stored.
	 */
	public AdSignalsRequest(@RecentlyNonNull AdFormat adFormat,
	                        @RecentlyNonNull Bundle serverParameters) { }
}
