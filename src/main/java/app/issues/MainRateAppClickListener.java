/*
 * Opens the store listing for the app's own package through AppVersionUtils.openStore, without
 * dismissing a dialog or logging analytics.
 */
package app.issues;

import android.view.View;

import app.data.AppVersionUtils;
import cz.dornetix.ikiosek.MainActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * onClick action to rate the app
 */
public final class MainRateAppClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public MainRateAppClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = this.activity;
        // Throws if the activity is null.
        Intrinsics.checkNotNullParameter(activity, "this$0");

        AppVersionUtils.openStore(activity.getPackageName(), activity);
    }

}
