/*
 * A Runnable that launches the login submission in the fragment's coroutine scope, so run returns
 * at once on whichever thread posted it.
 */
package app.login

import app.home.LoginFragment
import app.home.LoginSubmitter
import kotlinx.coroutines.launch

/** Sends the login request, posted by LoginFragment.attemptLogin once the button has shrunk. */
class LoginRequestTask(val fragment: LoginFragment, val password: String, val email: String, kind: Int) : Runnable {

    override fun run() {
        fragment.scope.launch {
            LoginSubmitter(password, email, fragment)()
        }
    }
}
