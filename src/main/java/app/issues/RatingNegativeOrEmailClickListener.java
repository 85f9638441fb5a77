/*
 * Handles two unrelated clicks chosen by kind. Kind 0 replaces the first rating sheet with the
 * negative one: it dismisses the old sheet, inflates dialog_rating_neg into a new
 * BottomSheetDialog, wires its buttons and cancel listener to MainActivity, shows it and logs an
 * app_rating_dialog event. Any other kind composes a support email about a LibraryItem. The two
 * Object fields change meaning with kind, so callers must pair them correctly.
 */
package app.issues;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.analytics.Analytics;
import app.library.LibraryItem;
import app.util.SupportUtils;
import cz.dornetix.ikiosek.MainActivity;
import cz.dornetix.ikiosek.R;
import kotlin.jvm.internal.Intrinsics;

/**
 * Delegated onClick action
 * Several cases, depending on kind.
 */
public final class RatingNegativeOrEmailClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    /**
     * Typed as Activity in the constructor but stored as Object; kind 0 casts it to MainActivity,
     * which fails for any other Activity.
     */
    public final Object activity;

    public RatingNegativeOrEmailClickListener(Object owner, Activity activity, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {

            // [Show rating negative dialog] - owner is a BottomSheetDialog
            case 0: {
                Object owner = this.owner;
                Object activity = this.activity;

                Intrinsics.checkNotNullParameter(owner, "$dialog");
                Intrinsics.checkNotNullParameter(activity, "this$0");
                MainActivity mainActivity = ((MainActivity) activity);

                ((BottomSheetDialog) owner).dismiss();

                CoordinatorLayout layout = mainActivity.findViewById(R.id.activity_main);
                
                final BottomSheetDialog dialog = new BottomSheetDialog(mainActivity, R.style.BottomSheetDialogTheme);
                // activity_main only supplies layout params for inflation; attachToRoot is false,
                // so the view is not added to it.
                View contentView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_rating_neg, layout, false);
                dialog.setContentView(contentView);
                // Outside taps are ignored, but back still cancels and reaches
                // MainBackCancelListener.
                dialog.setCanceledOnTouchOutside(false);
                
                Button noButton = contentView.findViewById(R.id.button_no);
                noButton.setOnClickListener(new ButtonActionListener(dialog, mainActivity, 1));
                Button yesButton = contentView.findViewById(R.id.button_yes);
                yesButton.setOnClickListener(new RatingContactClickListener(dialog, mainActivity));
                dialog.setOnCancelListener(new MainBackCancelListener(mainActivity));
                dialog.show();

                Bundle extras = new Bundle();
                extras.putString("type", "negative");
                FirebaseAnalytics.getInstance(Analytics.Companion.getApplicationContext())
                        .logEvent("app_rating_dialog", extras);

                break;
            }

            // [Email issue technical problems] - owner is a LibraryItem
            default: {
                LibraryItem item = (LibraryItem) this.owner;
                Activity activity = (Activity) this.activity;


                Intrinsics.checkNotNullParameter(item, "item");
                Intrinsics.checkNotNullParameter(activity, "context");

                String subject = activity.getString(R.string.support_email_subject);

                StringBuilder builder = new StringBuilder();

                String title = item.title;
                String subtitle = item.subtitle;
                String id = item.id;

                // With title "A", subtitle "B" and id "7", the body is a newline, "Vydání: A - B",
                // a newline, "ID: 7" and two newlines; a null field is written as "null".
                builder.append("\nVydání: " + title + " - " + subtitle + "\nID: " + id + "\n\n");
                // The subject is the support_email_subject string with a fixed suffix appended
                // after " - ".
                SupportUtils.Companion.sendSupportEmail(activity, subject + " - nefunkční vydání", builder.toString());

                break;
            }

        }
    }

}
