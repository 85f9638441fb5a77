// Stand-in for com.google.android.ump.ConsentInformation of Google's User Messaging Platform SDK
// (not served on Maven Central); only the members the app calls.
package com.google.android.ump;

public interface ConsentInformation {

    /** The user's consent status; the stand-in never asks, so it stays UNKNOWN. */
    int getConsentStatus();

    interface ConsentStatus {
        int UNKNOWN = 0;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }
}
