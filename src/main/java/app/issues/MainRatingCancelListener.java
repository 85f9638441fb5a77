/*
 * Runs when the positive rating sheet is cancelled by back and calls
 * logRatingPositiveLater(false); that sheet's "no" button makes the same call with true.
 */
package app.issues;

import android.content.DialogInterface;

import cz.dornetix.ikiosek.MainActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * Delegated onCancel action
 * Rating positive -> cancel (back/outside)
 */
public final class MainRatingCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public MainRatingCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        MainActivity activity = this.activity;
        
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.logRatingPositiveLater(false);
    }

}
