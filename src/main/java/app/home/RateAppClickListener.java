package app.home;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.data.AppVersionUtils;

public final class RateAppClickListener implements View.OnClickListener {
    public final AppUpdateFragment owner;

    @Override
    public final void onClick(View view) {
        Fragment fragment = this.owner;
        int initialState = AppUpdateFragment.INITIAL_STATE;
        Activity activity = fragment.getActivity();
        // getActivity() returns null once the fragment is detached, so a late click does nothing
        // instead of crashing.
        if (activity != null) {
            AppVersionUtils.openStoreListing(activity.getPackageName(), activity);
        }
    }

    public RateAppClickListener(AppUpdateFragment owner) {
        this.owner = owner;
    }
}
