/*
 * One class serves two delegated actions, and the owner's type decides which one works. onRefresh
 * treats owner as a list fragment, and onPreferenceClick treats it as the settings fragment.
 * Calling the action that the owner does not support fails with a cast error.
 */
package app.listeners

import androidx.preference.Preference
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.analytics.Analytics
import app.home.RecyclerFragment
import app.home.SettingsFragment
import app.util.SupportUtils

/**
 * Delegated action, depending on kind: 3 is pull-to-refresh of a RecyclerFragment, 4 is the
 * feedback row of SettingsFragment (support e-mail).
 */
class FeedbackClickListener(val owner: Any, kind: Int) : SwipeRefreshLayout.OnRefreshListener,
    Preference.OnPreferenceClickListener {

    override fun onRefresh() {
        val fragment = owner as RecyclerFragment
        // A swipe during a load is ignored, so it cannot start a second load in parallel.
        if (!fragment.loading) {
            fragment.onReloadData(Analytics.RefreshType.manual)
        }
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        SupportUtils.sendSupportEmail((owner as SettingsFragment).requireContext())
        return true
    }
}
