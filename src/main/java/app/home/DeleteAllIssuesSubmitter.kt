/*
 * Deletes every stored issue through the data manager, then has the settings fragment refresh its
 * issue size.
 */
package app.home

import cz.dornetix.ikiosek.App

class DeleteAllIssuesSubmitter(val settingsFragment: SettingsFragment) {

    suspend operator fun invoke() {
        App.dataManager().deleteAllIssues()
        settingsFragment.updateIssueSize()
    }
}
