package app.issues;

import android.view.View;

import app.home.LoginFragment;

/**
 * Delegated onClick action; kind 1 is the login button of LoginFragment.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final Object owner;

    public ButtonClickListener(Object owner, int kind) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        ((LoginFragment) owner).attemptLogin();
    }
}
