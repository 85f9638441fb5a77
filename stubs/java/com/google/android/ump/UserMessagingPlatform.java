// Stand-in for com.google.android.ump.UserMessagingPlatform of Google's User Messaging Platform SDK
// (not served on Maven Central); only the members the app calls. It answers like a user who has
// not been asked for consent: the status is UNKNOWN and no privacy options form is shown.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return () -> ConsentInformation.ConsentStatus.UNKNOWN;
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
