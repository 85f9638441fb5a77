/*
 * Base for the app's activities. In onCreate it locks phones to portrait and fades the activity
 * in. In onResume it becomes the library's listener and registers for connectivity broadcasts,
 * which onPause unregisters. Library state changes move to the UI thread before reaching
 * onLibraryStateChanged, and connectivity changes go to refreshHomeOnVisible. Both hooks do
 * nothing unless a subclass overrides them.
 */
package cz.dornetix.ikiosek

import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.data.AppVersionUtils
import app.data.ConnectivityReceiver
import app.library.Library
import java.lang.ref.WeakReference

open class BaseActivity : AppCompatActivity(), Library.LibraryListener, ConnectivityReceiver.ConnectivityListener {

    /** Phones stay in portrait unless the activity clears this before super.onCreate. */
    var lockOrientation = true
    /** The activity fades in unless its caller animates the start itself. */
    var animateIn = true
    private var rootView: View? = null
    private val connectivityReceiver = ConnectivityReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked after super.onCreate, so a subclass must set these flags before calling it.
        if (lockOrientation && AppVersionUtils.isPhone(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        if (animateIn) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    override fun onResume() {
        super.onResume()
        // Held weakly, so the library does not keep a paused or finished activity alive; each
        // resumed activity replaces the previous listener.
        App.library.listener = WeakReference(this)
        connectivityReceiver.callback = this
        // Registered on every resume and unregistered on every pause, which keeps the pair
        // balanced.
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onPause() {
        unregisterReceiver(connectivityReceiver)
        super.onPause()
    }

    @JvmName("keepRootView") // subclasses may have a rootView property of their own
    fun setRootView(view: View) {
        rootView = view
    }

    /** Lets [view] draw behind the system bars and hands their insets to [onInsetsChanged]. */
    fun setupInsets(view: View) {
        // Turning off decor fitting is what lets the content extend under the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            onInsetsChanged(insets)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    open fun onInsetsChanged(insets: WindowInsetsCompat) {}

    override fun onConnectivityChanged(networkAvailable: Boolean) = refreshHomeOnVisible(networkAvailable)

    open fun refreshHomeOnVisible(networkAvailable: Boolean) {}

    override fun onStateChanged(library: Library, state: Library.LoadState) {
        // runOnUiThread runs the block at once when already on the UI thread and otherwise posts
        // it.
        runOnUiThread { onLibraryStateChanged(library, state) }
    }

    open fun onLibraryStateChanged(library: Library?, state: Library.LoadState) {}
}
