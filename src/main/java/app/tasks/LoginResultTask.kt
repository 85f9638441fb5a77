/*
 * A Runnable that applies a finished login result to the login screen. It must run on the UI
 * thread, because it edits views and commits a fragment transaction.
 */
package app.tasks

import android.view.View
import androidx.transition.TransitionManager
import app.analytics.Analytics
import app.data.ApiResult
import app.home.HideLoginPanelRunnable
import app.home.LoginFragment
import cz.dornetix.ikiosek.MainActivity
import cz.dornetix.ikiosek.R

/**
 * Ends a login attempt on the UI thread. On success the panel hides, the login overlay goes and
 * the first library load starts; on failure the server's message and code are shown and the
 * button expands back, which re-enables the fields.
 */
class LoginResultTask(val fragment: LoginFragment, val result: ApiResult, kind: Int) : Runnable {

    override fun run() {
        // Only code 0 counts as success, so any other code, -4 included, takes the error branch.
        if (result.isOk()) {
            HideLoginPanelRunnable(fragment).run()
            // When the fragment is no longer attached to a MainActivity, the panel is already
            // hidden but nothing else happens.
            val activity = fragment.activity as? MainActivity ?: return
            activity.supportFragmentManager.beginTransaction()
                .setCustomAnimations(0, R.anim.fade_out)
                .remove(fragment)
                .commit()
            activity.updateNavHeader()
            activity.homeFragment?.onReloadData(Analytics.RefreshType.autoFirstTime)
        } else {
            val message = when {
                // Offline gets its own text whatever the message says; otherwise the server's
                // message is used, with a generic text when it is null or empty.
                result.code == -3 -> fragment.getString(R.string.error_no_connection)
                result.message.isNullOrEmpty() -> fragment.getString(R.string.error_unknown)
                else -> result.message
            }
            fragment.expandLoginButton()
            // Started before the text and visibility change, so those changes animate.
            TransitionManager.beginDelayedTransition(fragment.transitionsContainer)
            // For example, code 401 with a server message shows that message on one line and the
            // formatted code on the next.
            fragment.errorText.text = message + "\n" + fragment.getString(R.string.error_code_param, result.code)
            fragment.errorText.visibility = View.VISIBLE
        }
    }
}
