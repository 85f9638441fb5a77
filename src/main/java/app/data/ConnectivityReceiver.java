/*
 * Receives connectivity broadcasts and tells the one registered listener whether an active network
 * is connected or connecting. It does nothing while no listener is set.
 */
package app.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver extends BroadcastReceiver {
    public ConnectivityListener callback = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The sticky broadcast replayed at registration is skipped, so the listener hears only
        // about later changes.
        if (callback == null || connectivityManager == null || isInitialStickyBroadcast()) {
            return;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // A null active network counts as unavailable.
        callback.onConnectivityChanged((info != null && info.isConnectedOrConnecting()));
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean networkAvailable);
    }
}
