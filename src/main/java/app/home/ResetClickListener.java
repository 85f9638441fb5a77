/*
 * On click, hides the soft keyboard and then locks field focus on the owning login fragment, in
 * that order.
 */
package app.home;

import android.view.View;

public final class ResetClickListener implements View.OnClickListener {
    public final LoginFragment owner;

    @Override
    public final void onClick(View view) {
        LoginFragment loginFragment = this.owner;
        loginFragment.hideKeyboard();
        loginFragment.lockFieldFocus();
    }

    public ResetClickListener(LoginFragment owner) {
        this.owner = owner;
    }
}
