/*
 * Saves the chosen zoom step to the app's shared preferences and rewrites the slider's summary
 * with the matching percent.
 */
package app.reader

import android.content.Context
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import app.home.SettingsFragment
import cz.dornetix.ikiosek.R

/** Stores the reader's maximum zoom step (pref "8"); the summary shows it as 100 + 50 * step %. */
class ZoomChangeListener(val pref: SeekBarPreference, val fragment: SettingsFragment) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // A seek bar delivers an Int; any other type makes this cast throw.
        val value = newValue as Int
        fragment.requireContext().getSharedPreferences("ikiosek", Context.MODE_PRIVATE).edit().putInt("8", value).apply()
        // Each step adds 50 to a base of 100, e.g. step 0 shows 100 and step 3 shows 250.
        pref.summary = fragment.getString(R.string.settings_zoom_text, value * 50 + 100)
        return true
    }
}
