/*
 * Saves a switch's new value to the app's shared preferences as soon as it changes.
 */
package app.download

import android.content.Context
import androidx.preference.Preference
import app.home.SettingsFragment

/** Stores "download over Wi-Fi only" (pref "9"). */
class WifiDownloadChangeListener(val fragment: SettingsFragment) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // apply writes in the background; the cast expects a Boolean and throws on anything else.
        fragment.requireContext().getSharedPreferences("ikiosek", Context.MODE_PRIVATE).edit().putBoolean("9", newValue as Boolean).apply()
        // True lets the preference keep the new state too.
        return true
    }
}
