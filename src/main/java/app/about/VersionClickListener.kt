/*
 * Consumes taps on a settings row by reporting them handled, so the preference runs no default
 * action.
 */
package app.about

import androidx.preference.Preference
import app.home.SettingsFragment

/** The version row only shows the version; a tap is consumed. */
class VersionClickListener(fragment: SettingsFragment) : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(preference: Preference): Boolean = true
}
