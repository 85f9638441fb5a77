package app.mediation;

import androidx.annotation.RecentlyNonNull;

import app.ads.AdError;

/**
 * An interface for listening to mediated ad load events.
 */
public interface MediationLoadCallback<MediationAdT, MediationAdCallbackT> {

	/**
	 * Called when the mediated ad has failed to load.
	 */
	void onLoadFailed(@RecentlyNonNull AdError error);
}
