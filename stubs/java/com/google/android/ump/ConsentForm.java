// Stand-in for com.google.android.ump.ConsentForm of Google's User Messaging Platform SDK
// (not served on Maven Central); only the members the app calls.
package com.google.android.ump;

/**
 * The UMP SDK's ConsentForm also declares show(Activity, OnConsentFormDismissedListener); this
 * stub declares only the listener interface.
 */
public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
