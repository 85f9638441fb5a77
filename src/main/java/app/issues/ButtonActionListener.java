/*
 * Routes several unrelated button taps through one listener chosen by kind, casting owner and arg
 * to the types that kind needs. Kind 1 closes the negative rating sheet and logs the choice. Kind
 * 2 opens the server's url from the update screen. Every other kind drives an issue cell's
 * download button. The casts run at click time, so a wrong owner or arg for a kind fails only when
 * the button is tapped.
 */
package app.issues;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.analytics.DownloadManager;
import app.holder.IssueViewHolder;
import app.home.AppUpdateFragment;
import app.library.LibraryItem;
import cz.dornetix.ikiosek.App;
import cz.dornetix.ikiosek.MainActivity;
import cz.dornetix.ikiosek.R;

/**
 * Delegated onClick action
 * Several cases, depending on kind.
 */
public final class ButtonActionListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object arg;

    public ButtonActionListener(Object owner, Object arg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public void onClick(View v) {
        // Any kind other than 1 or 2, including 0, falls through to the issue cell branch.
        switch (kind) {

            // [Ask for later (did not rate, negative)] - owner is a BottomSheetDialog
            // "No" action of the negative rating dialog
            case 1: {
                ((BottomSheetDialog) owner).dismiss();
                ((MainActivity) arg).logRatingNegativeLater(true);
                break;
            }

            // [Terminated app] - owner is the AppUpdateFragment, arg the url from the server
            case 2: {
                ((AppUpdateFragment) owner).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) arg)));
                break;
            }

            // [Issue cell button] - owner is an IssueViewHolder, arg its itemView
            // Menu of a downloaded issue, cancels a running download or requests the download
            default: {
                // Read at click time, so the cell acts on the issue it shows now; an unbound cell
                // does nothing.
                LibraryItem issue = ((IssueViewHolder) owner).getIssue();
                View itemView = (View) arg;
                if (issue == null) {
                    break;
                }
                DownloadManager downloadManager = App.Companion.getDownloadManager();
                // Downloaded is checked before downloading, so an item with both flags set gets
                // the delete menu.
                if (issue.isDownloaded) {
                    PopupMenu menu = new PopupMenu(itemView.getContext(), v);
                    menu.getMenu().add(R.string.delete);
                    // The menu holds only the delete item, so any selection deletes the issue.
                    menu.setOnMenuItemClickListener(item -> {
                        downloadManager.deleteItem(issue);
                        return true;
                    });
                    menu.show();
                } else if (issue.isDownloading) {
                    // When an issue is flagged as downloading but has no task, the tap does
                    // nothing.
                    DownloadManager.DownloadTask task = downloadManager.findTask(issue);
                    if (task != null) {
                        task.cancel();
                    }
                } else {
                    // The cell's context is cast to an Activity, so the cell must be inflated with
                    // an activity context.
                    downloadManager.requestDownload(issue, (Activity) itemView.getContext());
                }
                break;
            }

        }
    }

}
