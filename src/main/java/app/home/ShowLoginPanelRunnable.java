package app.home;

import android.view.ViewGroup;

import transition.TransitionManagerCompat;

public final class ShowLoginPanelRunnable implements Runnable {
    public final LoginFragment owner;

    @Override
    public final void run() {
        LoginFragment loginFragment = this.owner;
        int defaultIndex = LoginFragment.DEFAULT_INDEX;
        ViewGroup viewGroup = loginFragment.transitionsContainer;
        // The delayed transition must begin before the visibility change to animate it; 0 is
        // View.VISIBLE.
        TransitionManagerCompat.beginDelayedTransition(viewGroup, null);
        ViewGroup viewGroup2 = loginFragment.loginPanel;
        viewGroup2.setVisibility(0);
    }

    public ShowLoginPanelRunnable(LoginFragment owner) {
        this.owner = owner;
    }
}
