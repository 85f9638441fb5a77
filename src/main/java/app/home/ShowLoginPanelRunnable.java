package app.home;

import android.view.ViewGroup;

import androidx.transition.TransitionManager;

public final class ShowLoginPanelRunnable implements Runnable {
    public final LoginFragment owner;

    @Override
    public final void run() {
        LoginFragment loginFragment = this.owner;
        int defaultIndex = LoginFragment.DEFAULT_INDEX;
        ViewGroup viewGroup = loginFragment.getTransitionsContainer();
        // The delayed transition must begin before the visibility change to animate it; 0 is
        // View.VISIBLE.
        TransitionManager.beginDelayedTransition(viewGroup, null);
        ViewGroup viewGroup2 = loginFragment.getLoginPanel();
        viewGroup2.setVisibility(0);
    }

    public ShowLoginPanelRunnable(LoginFragment owner) {
        this.owner = owner;
    }
}
