package app.issues;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.holder.MagazineViewHolder;
import app.library.Magazine;
import cz.dornetix.ikiosek.IssueListActivity;
import cz.dornetix.ikiosek.IssueListActivity.Companion.ListMode;
import cz.dornetix.ikiosek.MagazineListActivity;
import cz.dornetix.ikiosek.MainActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * Delegated onClick action
 * Several cases, depending on kind.
 */
public final class MagazineOrRatingClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object holder;

    /**
     * Argument order is owner, holder, kind, which is the reverse of DialogActionClickListener. In
     * kind 1, owner is the dialog and holder is the MainActivity.
     */
    public MagazineOrRatingClickListener(Object owner, Object holder, int kind) {
        this.kind = kind;
        this.owner = owner; // this$0
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        Object owner = this.owner;
        Object holder = this.holder;

        switch (kind) {

            // [Move to magazine detail screen] - owner is a MagazineListActivity
            // Opens magazine issue list
            case 0: {
                Intrinsics.checkNotNullParameter(owner, "this$0");
                Intrinsics.checkNotNullParameter(holder, "$holder");

                Magazine magazine = ((MagazineViewHolder) holder).getMagazine();
                MagazineListActivity activity = (MagazineListActivity) owner;

                // A view holder with no magazine bound ignores the click.
                if (magazine != null) {
                    IssueListActivity.Companion.start(activity, magazine.name, true, ListMode.MAGAZINE, magazine);
                }
                break;
            }

            // [Ask for later (did not rate yet)] - owner is a BottomSheetDialog
            // "No" action of the positive rating dialog
            default: {
                // The explicit "No" button passes true. Cancelling the same dialog goes through
                // MainRatingCancelListener, which passes false.
                Intrinsics.checkNotNullParameter(owner, "$dialog");
                Intrinsics.checkNotNullParameter(holder, "this$0");

                ((BottomSheetDialog) owner).dismiss();
                ((MainActivity) holder).logRatingPositiveLater(true);
                break;
            }

        }

    }

}
