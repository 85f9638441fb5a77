/*
 * Handles two taps chosen by kind. Kind 0 closes the rating sheet and logs a later choice. Every
 * other kind reports which magazine was picked in the selection sheet and then closes the sheet.
 * owner and magazine are cast inside each branch, so the types they must hold depend on kind.
 */
package app.issues;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.library.Magazine;
import app.home.SelectionSheetFragment;
import cz.dornetix.ikiosek.MainActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * Delegated OnClickListener
 * Action depending on kind
 */
public final class RatingLaterOrMagazineClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object magazine;

    /**
     * The field named magazine holds the MainActivity in kind 0 and a Magazine in every other
     * kind.
     */
    public RatingLaterOrMagazineClickListener(Object owner, Object magazine, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.magazine = magazine;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {

            // [Keep rating the app] - owner is a BottomSheetDialog
            case 0: {
                Object owner = this.owner;
                Object magazine = this.magazine;

                // These checks throw when either field is null, before the sheet is dismissed.
                Intrinsics.checkNotNullParameter(owner, "$dialog");
                Intrinsics.checkNotNullParameter(magazine, "this$0");

                ((BottomSheetDialog) owner).dismiss();
                ((MainActivity) magazine).logRatingLater(true);
                break;
            }

            // [Magazine selected in the selection sheet]
            // Passes the position of the magazine on to the listener
            default: {
                Object owner = this.owner;
                Object magazine = this.magazine;

                // The casts run before the null checks, so a wrong type fails with a cast error
                // first; a null passes the cast and then fails the check.
                SelectionSheetFragment fragment = (SelectionSheetFragment) owner;
                Magazine magazine1 = (Magazine) magazine;

                Intrinsics.checkNotNullParameter(fragment, "this$0");
                Intrinsics.checkNotNullParameter(magazine1, "$magazine");

                // index stays null only when magazines is null. A magazine missing from the list
                // gives -1, and that -1 is still passed to the listener.
                Integer index = null;
                if (fragment.getMagazines() != null) {
                    // indexOf compares with equals, so when a magazine appears twice the first
                    // match wins, e.g. entries at positions 2 and 5 report 2.
                    index = fragment.getMagazines().indexOf(magazine1);
                }
                if (index != null) {
                    SelectionSheetFragment.OnItemSelectedListener listener = fragment.getSelectionListener();
                    if (listener != null) {
                        listener.onItemSelected(index);
                    }
                }
                // Runs whether or not a listener was notified.
                fragment.dismiss();

                break;
            }

        }

    }

}
