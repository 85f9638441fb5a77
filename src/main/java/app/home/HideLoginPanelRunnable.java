package app.home;

import android.view.ViewGroup;

import androidx.transition.TransitionManager;

public final class HideLoginPanelRunnable implements Runnable {
    public final LoginFragment owner;

    @Override
    public final void run() {
        LoginFragment loginFragment = this.owner;
        int defaultIndex = LoginFragment.DEFAULT_INDEX;
        ViewGroup viewGroup = loginFragment.getTransitionsContainer();
        // The transition must begin before the change to animate it; 8 is View.GONE, so the panel
        // frees its space.
        TransitionManager.beginDelayedTransition(viewGroup, null);
        ViewGroup viewGroup2 = loginFragment.getLoginPanel();
        viewGroup2.setVisibility(8);
    }

    public HideLoginPanelRunnable(LoginFragment owner) {
        this.owner = owner;
    }
}
