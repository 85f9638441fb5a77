/*
 * Persists a new theme choice, updates the row's summary and the analytics property, then switches
 * night mode for the whole app.
 */
package app.listeners

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.analytics.Analytics
import app.home.SettingsFragment

/** Stores the theme (pref "2": 0 system, 1 light, 2 dark) and applies it at once. */
class ThemeChangeListener(initialTheme: Int, val fragment: SettingsFragment, val pref: ListPreference) :
    Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // List values are strings, so "2" becomes 2; a non-numeric value throws here, before
        // anything is saved.
        val theme = (newValue as String).toInt()
        fragment.requireContext().getSharedPreferences("ikiosek", Context.MODE_PRIVATE).edit().putInt("2", theme).apply()
        // Shows the entry matching the chosen value; a value missing from the list gives index -1,
        // and the lookup throws.
        pref.summary = pref.entries[pref.findIndexOfValue(newValue)]
        Analytics.setThemeProperty()
        // Same mapping as MainActivity.onCreate.
        AppCompatDelegate.setDefaultNightMode(
            when {
                theme == 1 -> AppCompatDelegate.MODE_NIGHT_NO
                theme != 0 -> AppCompatDelegate.MODE_NIGHT_YES
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                else -> AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
            }
        )
        return true
    }
}
