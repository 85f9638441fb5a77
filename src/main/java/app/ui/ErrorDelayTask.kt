/*
 * Runnable that, when run, asks the login fragment to shrink its login button.
 */
package app.ui

import app.home.LoginFragment

/** Shrinks the login button once the previous error has been hidden. */
class ErrorDelayTask(val fragment: LoginFragment, kind: Int) : Runnable {

    override fun run() {
        fragment.shrinkLoginButton()
    }
}
