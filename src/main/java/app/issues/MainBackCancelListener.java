/*
 * Runs when the negative rating sheet is cancelled and calls logRatingNegativeLater(false).
 * Outside taps never reach it because that sheet disables canceling on touch outside.
 */
package app.issues;

import android.content.DialogInterface;

import cz.dornetix.ikiosek.MainActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * Delegated onCancel action
 * Rating negative -> cancel (back/outside)
 */
public final class MainBackCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public MainBackCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        MainActivity activity = this.activity;
        
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.logRatingNegativeLater(false);
    }

}
