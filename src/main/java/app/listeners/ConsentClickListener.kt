/*
 * A single shared, stateless instance that opens the privacy options form from a settings row.
 */
package app.listeners

import android.app.Activity
import android.content.ContextWrapper
import androidx.preference.Preference
import com.google.android.ump.UserMessagingPlatform

/** Opens the consent SDK's privacy options form from the settings row. */
object ConsentClickListener : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(preference: Preference): Boolean {
        // The preference context is the settings fragment's themed wrapper around its activity.
        val activity = (preference.context as ContextWrapper).baseContext as Activity
        // The empty callback ignores the form's outcome.
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { }
        return true
    }
}
