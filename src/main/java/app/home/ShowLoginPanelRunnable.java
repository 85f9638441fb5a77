/*
 * Makes the owning fragment's login panel visible inside an animated layout change; passing null
 * to beginDelayedTransition selects the default transition for the container. It mirrors
 * HideLoginPanelRunnable, which sets the panel to GONE.
 */
package app.home;

import android.view.View;
import android.view.ViewGroup;

import androidx.transition.TransitionManager;

public final class ShowLoginPanelRunnable implements Runnable {
    public final LoginFragment owner;

    @Override
    public final void run() {
        LoginFragment loginFragment = this.owner;
        ViewGroup viewGroup = loginFragment.getTransitionsContainer();
        // The delayed transition must begin before the visibility change to animate it.
        TransitionManager.beginDelayedTransition(viewGroup, null);
        ViewGroup viewGroup2 = loginFragment.getLoginPanel();
        viewGroup2.setVisibility(View.VISIBLE);
    }

    public ShowLoginPanelRunnable(LoginFragment owner) {
        this.owner = owner;
    }
}
