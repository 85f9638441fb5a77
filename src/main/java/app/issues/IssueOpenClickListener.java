/*
 * Opens an issue when clicked by forwarding the stored activity, library item and position to
 * IssueActivity.Companion.start.
 */
package app.issues;

import android.app.Activity;
import android.view.View;

import app.library.LibraryItem;
import cz.dornetix.ikiosek.IssueActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * Delegated onClick action
 * Passes the issue and position on to IssueActivity
 */
public final class IssueOpenClickListener implements View.OnClickListener {
    public final Activity activity;
    public final LibraryItem issue;
    /**
     * Boxed so it may be null and passed through unchecked, unlike the activity and issue, which
     * throw on click if null.
     */
    public final Integer position;

    public IssueOpenClickListener(Activity activity, LibraryItem issue, Integer position) {
        this.activity = activity;
        this.issue = issue;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        Activity activity = this.activity;
        LibraryItem issue = this.issue;
        Integer position = this.position;

        Intrinsics.checkNotNullParameter(activity, "$activity");
        Intrinsics.checkNotNullParameter(issue, "$issue");

        IssueActivity.Companion.start(activity, issue, position);
    }

}
