/*
 * Stateless click listener that does nothing, shared through one static instance.
 */
package app.issues;

import android.view.View;

/**
 * Empty noop onClick listener
 */

public final class MainNoOpClickListener implements View.OnClickListener {
    public static final MainNoOpClickListener instance = new MainNoOpClickListener();

    @Override
    public void onClick(View v) {
    }

}
