package app.home;

import android.view.KeyEvent;
import android.widget.TextView;

public final class DoneActionListener implements TextView.OnEditorActionListener {
    public final LoginFragment owner;

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        LoginFragment loginFragment = this.owner;
        int defaultIndex = LoginFragment.DEFAULT_INDEX;
        // 6 is EditorInfo.IME_ACTION_DONE.
        if (actionId != 6) {
            // Other actions return false so their default handling still runs.
            return false;
        }
        loginFragment.attemptLogin();
        // True marks Done as consumed once the login attempt starts.
        return true;
    }

    public DoneActionListener(LoginFragment owner) {
        this.owner = owner;
    }
}
