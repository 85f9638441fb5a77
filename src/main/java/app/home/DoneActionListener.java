/*
 * Starts a login attempt on the owning login fragment when the keyboard's Done action fires, and
 * reports every other action as unhandled so default handling continues.
 */
package app.home;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class DoneActionListener implements TextView.OnEditorActionListener {
    public final LoginFragment owner;

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        LoginFragment loginFragment = this.owner;
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        loginFragment.attemptLogin();
        return true;
    }

    public DoneActionListener(LoginFragment owner) {
        this.owner = owner;
    }
}
