/*
 * Opens this app's own store listing when the update screen's button is tapped, using the
 * activity's package name.
 */
package app.home;

import android.app.Activity;
import android.view.View;


import app.data.AppVersionUtils;

public final class UpdateAppClickListener implements View.OnClickListener {
    public final AppUpdateFragment owner;

    @Override
    public final void onClick(View view) {
        Activity activity = this.owner.getActivity();
        // getActivity() returns null once the fragment is detached, so a late click does nothing
        // instead of crashing.
        if (activity != null) {
            // The helper tries the store app first and falls back to the store's web page.
            AppVersionUtils.openStoreListing(activity.getPackageName(), activity);
        }
    }

    public UpdateAppClickListener(AppUpdateFragment owner) {
        this.owner = owner;
    }
}
