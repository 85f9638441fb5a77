/*
 * Lazily creates one shared holder, whose consent information is fetched from the application
 * once, when the holder is first built.
 */
package app.managers

import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import cz.dornetix.ikiosek.App

/** Holds the consent SDK's consent information for the app. */
class ConsentManager private constructor() {
    val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(App.application)

    companion object {
        private var instance: ConsentManager? = null

        // The first call builds the holder; later calls return the same object.
        fun instance(): ConsentManager = instance ?: ConsentManager().also { instance = it }
    }
}
