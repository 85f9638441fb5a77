/*
 * Moves the issue pager to a chosen page when clicked. It first logs the page selection for
 * analytics, then scrolls smoothly or jumps instantly depending on the distance.
 */
package app.issues;

import android.view.View;

import app.analytics.Analytics;
import cz.dornetix.ikiosek.IssueActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * Delegated on click action from IssueActivity
 */
public final class IssuePageClickListener implements View.OnClickListener {
    public final IssueActivity activity;
    /**
     * Only reported to analytics; target is the pager index actually moved to.
     */
    public final int page;
    public final int target;

    public IssuePageClickListener(IssueActivity activity, int page, int target) {
        this.activity = activity;
        this.page = page;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        IssueActivity activity = this.activity;
        int page = this.page;
        int target = this.target;

        Intrinsics.checkNotNullParameter(activity, "this$0");

        // analytics
        Analytics.Companion.logPageSelect(activity.getIssue(), activity.getItemInfo(), page, activity.getItemInfo().pageIndex, activity.isSpread());

        // smooth scroll only to the neighbouring pages, jump to the others
        boolean smooth = target >= activity.getViewPager().getCurrentItem() - 1 && target <= activity.getViewPager().getCurrentItem() + 1;
        // With current item 5, targets 4, 5 and 6 scroll smoothly, while 3 or 7 jump directly.
        activity.getViewPager().setCurrentItem(target, smooth);
    }

}
