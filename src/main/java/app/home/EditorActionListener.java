/*
 * Refreshes the owning fragment's login button state on every editor action, then returns false so
 * the action still gets its normal handling.
 */
package app.home;

import android.view.KeyEvent;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final LoginFragment owner;

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        LoginFragment loginFragment = this.owner;
        loginFragment.updateLoginButtonState();
        return false;
    }

    public EditorActionListener(LoginFragment owner) {
        this.owner = owner;
    }
}
