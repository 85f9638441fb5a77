/*
 * Starts deleting all downloaded issues in the fragment's coroutine scope and returns at once, so
 * the tap counts as handled before the work ends.
 */
package app.listeners

import androidx.preference.Preference
import app.home.DeleteAllIssuesSubmitter
import app.home.SettingsFragment
import kotlinx.coroutines.launch

/** Deletes all downloaded issues; the summary then shows the new size. */
class DeleteIssuesClickListener(val fragment: SettingsFragment, kind: Int) : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(preference: Preference): Boolean {
        fragment.scope.launch {
            // The submitter is built and invoked inside the coroutine, so cancelling the
            // fragment's scope can stop it.
            DeleteAllIssuesSubmitter(fragment)()
        }
        return true
    }
}
