// Stand-in for com.google.android.ump.FormError of Google's User Messaging Platform SDK
// (not served on Maven Central); only the type the app's listener receives.
package com.google.android.ump;

public class FormError {
}
