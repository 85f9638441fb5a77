/*
 * Handles two clicks chosen by kind. Kind 0 swaps the first rating sheet for the positive one. It
 * builds a BottomSheetDialog from dialog_rating_pos and wires button_yes to
 * DialogActionClickListener kind 1, button_no to MagazineOrRatingClickListener kind 1 and cancel
 * to MainRatingCancelListener. It then shows the sheet and logs app_rating_dialog with type
 * positive. Any other kind starts a download, and the untyped fields swap roles between the
 * branches.
 */
package app.issues;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.analytics.Analytics;
import app.analytics.DownloadManager;
import app.library.LibraryItem;
import cz.dornetix.ikiosek.MainActivity;
import cz.dornetix.ikiosek.R;
import kotlin.jvm.internal.Intrinsics;

/**
 * Delegated OnClickListener
 * Action depending on kind
 */
public final class RatingPositiveOrItemClickListener implements View.OnClickListener {
    public final int kind;

    public final Object owner;
    /**
     * A MainActivity for kind 0; for other kinds it holds the LibraryItem to download, while owner
     * holds the DownloadManager.
     */
    public final Object activity;

    public RatingPositiveOrItemClickListener(Object owner, Object activity, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {

            // [Show rating positive dialog] - owner is a BottomSheetDialog
            case 0: {
                Object owner = this.owner;
                Object activity = this.activity;

                Intrinsics.checkNotNullParameter(owner, "$dialog");
                Intrinsics.checkNotNullParameter(activity, "this$0");

                MainActivity mainActivity = (MainActivity) activity;

                ((BottomSheetDialog) owner).dismiss();
                CoordinatorLayout layout = mainActivity.findViewById(R.id.activity_main);

                final BottomSheetDialog dialog = new BottomSheetDialog(mainActivity, R.style.BottomSheetDialogTheme);
                // activity_main only supplies layout params; the inflated view is not attached to
                // it.
                View contentView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_rating_pos, layout, false);
                dialog.setContentView(contentView);
                // Disables cancel on outside taps, so only back reaches MainRatingCancelListener.
                dialog.setCanceledOnTouchOutside(false);

                Button yesButton = contentView.findViewById(R.id.button_yes);
                // DialogActionClickListener takes (holder, owner) and
                // MagazineOrRatingClickListener takes (owner, holder), so both get the dialog
                // first and their branches cast the dialog and activity correctly.
                yesButton.setOnClickListener(new DialogActionClickListener(dialog, mainActivity, 1));
                Button noButton = contentView.findViewById(R.id.button_no);
                noButton.setOnClickListener(new MagazineOrRatingClickListener(dialog, mainActivity, 1));
                dialog.setOnCancelListener(new MainRatingCancelListener(mainActivity));
                dialog.show();

                Bundle extras = new Bundle();
                extras.putString("type", "positive");
                FirebaseAnalytics.getInstance(Analytics.Companion.getApplicationContext())
                        .logEvent("app_rating_dialog", extras);

                break;
            }

            // [Start downloading issue]
            default: {
                Object owner = this.owner;
                Object activity = this.activity;

                Intrinsics.checkNotNullParameter(owner, "this$0");
                Intrinsics.checkNotNullParameter(activity, "$libraryItem");

                LibraryItem libraryItem = (LibraryItem) activity;
                DownloadManager downloadManager = (DownloadManager) owner;
                // Starts the download directly, unlike the issue list click, which calls
                // requestDownload with an activity.
                downloadManager.startDownload(libraryItem);
                break;
            }

        }
    }

}
