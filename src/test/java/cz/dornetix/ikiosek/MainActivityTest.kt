/*
 * Robolectric tests of how MainActivity launches against a freshly started local server. A start
 * without a login shows the toolbar with its up flag and adds the login fragment. Destroying the
 * activity right after setup leaves its coroutine scope inactive.
 */
package cz.dornetix.ikiosek

import androidx.appcompat.widget.Toolbar
import org.junit.After
import kotlinx.coroutines.isActive
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun startServer() = StandInServer.start()
    @After fun stopServer() = StandInServer.stop()

    @Test
    fun launcherStartsWithToolbarAndLoginOverlay() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The login fragment is added some time after setup, so the check polls the looper until
        // the tag fr_login is found.
        waitFor { activity.supportFragmentManager.findFragmentByTag("fr_login") != null }
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar))
        // The home-as-up setting is one bit of displayOptions, so it is masked out rather than
        // compared whole.
        assertTrue(activity.supportActionBar!!.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP != 0)
    }

    @Test
    fun destroyedActivityEndsItsVersionCheck() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.pause().stop().destroy() // before the check on IO has answered
        assertFalse(controller.get().coroutineScope.isActive)
    }
}
