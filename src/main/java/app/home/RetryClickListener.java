/*
 * Reloads a list fragment's data when its retry view is tapped, and marks the refresh as manual
 * for analytics.
 */
package app.home;

import android.view.View;

import app.analytics.Analytics;

public final class RetryClickListener implements View.OnClickListener {
    /**
     * Fixed at construction, so the listener always acts on this one fragment.
     */
    public final RecyclerFragment owner;

    @Override
    public final void onClick(View view) {
        RecyclerFragment recyclerFragment = this.owner;
        // Ignored while a load runs, so a second tap cannot start a parallel manual refresh.
        if (recyclerFragment.getLoading()) {
            return;
        }
        recyclerFragment.onReloadData(Analytics.RefreshType.manual);
    }

    public RetryClickListener(RecyclerFragment owner) {
        this.owner = owner;
    }
}
