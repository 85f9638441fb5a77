/*
 * Runnable that hides the login fragment's error text with an animated transition.
 */
package app.ui

import android.view.View
import androidx.transition.TransitionManager
import app.home.LoginFragment

/** Hides the previous login error before a new attempt. */
class ErrorHideTask(val fragment: LoginFragment, kind: Int) : Runnable {

    override fun run() {
        // The delayed transition starts first, so the switch to GONE animates within the
        // transitions container.
        TransitionManager.beginDelayedTransition(fragment.transitionsContainer)
        fragment.errorText.visibility = View.GONE
    }
}
