/*
 * Saves a switch's new value to the app's shared preferences the moment it changes.
 */
package app.listeners

import android.content.Context
import androidx.preference.Preference
import app.home.SettingsFragment

/** Stores "keep the screen on in the reader" (pref "7"). */
class BacklightChangeListener(val fragment: SettingsFragment) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // The cast throws unless the new value is a Boolean; apply saves in the background and
        // returns at once.
        fragment.requireContext().getSharedPreferences("ikiosek", Context.MODE_PRIVATE).edit().putBoolean("7", newValue as Boolean).apply()
        // True keeps the switch in its new state.
        return true
    }
}
