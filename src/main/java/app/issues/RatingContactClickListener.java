/*
 * Handles the contact choice on the negative rating sheet. It closes the sheet, adds to the rating
 * counter, opens a support email and records the choice in Firebase Analytics.
 */
package app.issues;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.analytics.Analytics;
import app.util.SupportUtils;
import cz.dornetix.ikiosek.MainActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * onClick action for rating negative - contact us
 * "negative_contact"
 */
public final class RatingContactClickListener implements View.OnClickListener {
    public final BottomSheetDialog dialog;
    public final MainActivity activity;

    public RatingContactClickListener(BottomSheetDialog dialog, MainActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Held as a DialogInterface, which is all dismiss() needs.
        DialogInterface dialog = this.dialog;
        MainActivity activity = this.activity;

        Intrinsics.checkNotNullParameter(dialog, "$dialog");
        Intrinsics.checkNotNullParameter(activity, "this$0");

        dialog.dismiss();
        // Passes 4 to MainActivity.incrementRatingCounter, which decides how the counter changes.
        activity.incrementRatingCounter(4);
        // Null subject and body leave both to SupportUtils.sendSupportEmail.
        SupportUtils.Companion.sendSupportEmail(activity, null, null);

        Bundle extras = new Bundle();
        // Logged as the same "app_rating" event as the positive store choice and told apart only
        // by the "option" value.
        extras.putString("option", "negative_contact");
        FirebaseAnalytics.getInstance(Analytics.Companion.getApplicationContext())
                .logEvent("app_rating", extras);
    }

}
