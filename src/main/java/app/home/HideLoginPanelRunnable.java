package app.home;

import android.view.View;
import android.view.ViewGroup;

import androidx.transition.TransitionManager;

public final class HideLoginPanelRunnable implements Runnable {
    public final LoginFragment owner;

    @Override
    public final void run() {
        LoginFragment loginFragment = this.owner;
        ViewGroup viewGroup = loginFragment.getTransitionsContainer();
        // The transition must begin before the change to animate it; GONE frees the panel's space.
        TransitionManager.beginDelayedTransition(viewGroup, null);
        ViewGroup viewGroup2 = loginFragment.getLoginPanel();
        viewGroup2.setVisibility(View.GONE);
    }

    public HideLoginPanelRunnable(LoginFragment owner) {
        this.owner = owner;
    }
}
