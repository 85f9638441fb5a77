/*
 * Routes one click to one of three actions chosen by kind. Kind 0 opens, cancels or requests a
 * download for the issue bound to an IssueViewHolder in an IssueListActivity. Kind 1 answers yes
 * on the rating sheet in MainActivity: it dismisses the sheet, saves a counter, opens the store
 * and logs an analytics event. Any other kind hands a Magazine to its MagazineListViewHolder's
 * listener. The holder and owner fields are untyped, so each branch casts them to the types its
 * kind implies, and a wrong pairing fails with ClassCastException on click.
 */
package app.issues;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.analytics.Analytics;
import app.analytics.DownloadManager;
import app.data.AppVersionUtils;
import app.holder.IssueViewHolder;
import app.holder.MagazineListViewHolder;
import app.library.LibraryItem;
import app.library.Magazine;
import cz.dornetix.ikiosek.App;
import cz.dornetix.ikiosek.IssueActivity;
import cz.dornetix.ikiosek.IssueListActivity;
import cz.dornetix.ikiosek.MainActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * Delegated onClick action
 * Several cases, depending on kind.
 */
public final class DialogActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; 0 and 1 are matched explicitly and every other value falls
     * through to the magazine branch.
     */
    public final int kind;
    public final Object holder;
    /**
     * An IssueListActivity for kind 0, a MainActivity for kind 1 and the selected Magazine
     * otherwise.
     */
    public final Object owner;

    public DialogActionClickListener(Object holder, Object owner, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        Object holder = this.holder;
        Object owner = this.owner;

        switch (kind) {

            // [Issue in the list] - holder is an IssueViewHolder
            // Opens a downloaded issue, cancels a running download or requests the download
            case 0: {
                Intrinsics.checkNotNullParameter(holder, "$holder");
                Intrinsics.checkNotNullParameter(owner, "this$0");

                LibraryItem issue = ((IssueViewHolder) holder).getIssue();

                IssueListActivity activity = (IssueListActivity) owner;
                // A holder with no bound issue ignores the click.
                if (issue != null) {
                    // Downloaded is checked before downloading, so an issue flagged as both opens
                    // rather than cancels.
                    if (issue.isDownloaded) {
                        IssueActivity.Companion.openIssue(activity, issue, null);
                    } else if (issue.isDownloading) {
                        DownloadManager downloadManager = App.Companion.getDownloadManager();
                        DownloadManager.DownloadTask task = downloadManager.findTask(issue);
                        // With no matching task nothing is cancelled and the click has no visible
                        // effect.
                        if (task != null) {
                            task.cancel();
                        }
                    } else {
                        // Issues that are neither downloaded nor downloading request a download, with
                        // the list activity passed along.
                        App.Companion.getDownloadManager().requestDownload(issue, activity);
                    }
                }
                break;
            }

            // [Rate the app] - holder is a BottomSheetDialog
            // "Yes" action from the dialog, opens store listing to rate the app
            case 1: {
                Intrinsics.checkNotNullParameter(holder, "$dialog");
                Intrinsics.checkNotNullParameter(owner, "this$0");
                MainActivity activity = ((MainActivity) owner);

                ((BottomSheetDialog) holder).dismiss();

                int maxShown = activity.getRatingMaxCount();
                // Writes the value of getRatingMaxCount under "rm" in the private "ikiosek"
                // preferences; apply() saves it asynchronously.
                SharedPreferences.Editor editor = activity.getSharedPreferences("ikiosek", Context.MODE_PRIVATE).edit();
                editor.putInt("rm", maxShown);
                editor.apply();

                AppVersionUtils.openStore(activity.getPackageName(), activity);

                Bundle extras = new Bundle();
                extras.putString("option", "positive_rate");
                FirebaseAnalytics.getInstance(Analytics.Companion.getApplicationContext())
                        .logEvent("app_rating", extras);
                break;
            }

            // [Magazine selected] - holder is a MagazineListViewHolder
            // Passes the magazine on to its listener
            default: {
                MagazineListViewHolder viewHolder = (MagazineListViewHolder) holder;
                Magazine magazine = (Magazine) owner;

                // These checks run after the casts; a null passes the cast and only throws here.
                Intrinsics.checkNotNullParameter(viewHolder, "this$0");
                Intrinsics.checkNotNullParameter(magazine, "$magazine");

                MagazineListViewHolder.OnMagazineClickListener listener = viewHolder.getListener();
                // With no listener set, the selection is dropped silently.
                if (listener != null) {
                    listener.onMagazineClick(magazine);
                }
                break;
            }

        }

    }

}
