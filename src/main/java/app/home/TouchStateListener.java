/*
 * Flags a pending update on the owning settings fragment while a touch is down: a press sets the
 * flag and resets the last position to zero, and release or cancel clears it.
 */
package app.home;

import android.view.MotionEvent;
import android.view.View;

public final class TouchStateListener implements View.OnTouchListener {
    public final SettingsFragment owner;

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        SettingsFragment settingsFragment = this.owner;
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            settingsFragment.setHasPendingUpdate(true);
            settingsFragment.setLastPosition(0);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            settingsFragment.setHasPendingUpdate(false);
        }
        // Never consumes the event, so the view keeps handling it.
        return false;
    }

    public TouchStateListener(SettingsFragment owner) {
        this.owner = owner;
    }
}
