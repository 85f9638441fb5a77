/*
 * Opens the terms url held in a string resource with a view intent when the settings row is
 * tapped.
 */
package app.terms

import android.content.Intent
import android.net.Uri
import androidx.preference.Preference
import app.home.SettingsFragment
import cz.dornetix.ikiosek.R

/** Opens the terms of use in the browser. */
class TermsClickListener(val fragment: SettingsFragment) : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(preference: Preference): Boolean {
        // The url comes from resources, so it can differ per locale.
        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fragment.getString(R.string.url_terms))))
        // True marks the tap as handled.
        return true
    }
}
