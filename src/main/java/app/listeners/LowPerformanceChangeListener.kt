/*
 * Saves a switch's new value to the app's shared preferences when it changes.
 */
package app.listeners

import android.content.Context
import androidx.preference.Preference
import app.home.SettingsFragment

/** Stores the low performance mode (pref "b"). */
class LowPerformanceChangeListener(val fragment: SettingsFragment) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // Throws unless the value is a Boolean; apply writes in the background.
        fragment.requireContext().getSharedPreferences("ikiosek", Context.MODE_PRIVATE).edit().putBoolean("b", newValue as Boolean).apply()
        // True keeps the new state.
        return true
    }
}
