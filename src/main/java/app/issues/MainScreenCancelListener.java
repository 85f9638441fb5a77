package app.issues;

import android.content.DialogInterface;

import cz.dornetix.ikiosek.MainActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * Delegated onCancel action
 * cancel ask for rating
 */
public final class MainScreenCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public MainScreenCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        MainActivity activity = this.activity;
        
        Intrinsics.checkNotNullParameter(activity, "this$0");
        // The cancel path passes false, while the explicit "later" button in
        // RatingLaterOrMagazineClickListener passes true.
        activity.logRatingLater(false);
    }

}
