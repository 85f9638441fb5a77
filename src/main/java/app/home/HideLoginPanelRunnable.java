package app.home;

import android.view.ViewGroup;

import transition.TransitionManagerCompat;

public final class HideLoginPanelRunnable implements Runnable {
    public final LoginFragment owner;

    @Override
    public final void run() {
        LoginFragment loginFragment = this.owner;
        int defaultIndex = LoginFragment.DEFAULT_INDEX;
        ViewGroup viewGroup = loginFragment.transitionsContainer;
        // The transition must begin before the change to animate it; 8 is View.GONE, so the panel
        // frees its space.
        TransitionManagerCompat.beginDelayedTransition(viewGroup, null);
        ViewGroup viewGroup2 = loginFragment.loginPanel;
        viewGroup2.setVisibility(8);
    }

    public HideLoginPanelRunnable(LoginFragment owner) {
        this.owner = owner;
    }
}
