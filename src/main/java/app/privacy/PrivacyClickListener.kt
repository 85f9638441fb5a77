/*
 * Opens the policy url held in a string resource with a view intent when the settings row is
 * tapped.
 */
package app.privacy

import android.content.Intent
import android.net.Uri
import androidx.preference.Preference
import app.home.SettingsFragment
import cz.dornetix.ikiosek.R

/** Opens the privacy policy in the browser. */
class PrivacyClickListener(val fragment: SettingsFragment) : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(preference: Preference): Boolean {
        // The url comes from resources, so it can differ per locale.
        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fragment.getString(R.string.url_privacy))))
        // True marks the tap as handled.
        return true
    }
}
