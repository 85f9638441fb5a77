/*
 * Robolectric tests of the settings screen opened from the navigation drawer. They check which
 * preferences show, and that choosing the dark theme recreates the activity in night mode. They
 * also cover emptying the downloaded-issue folder, the prefs key each setting writes, the links it
 * opens, and the toast when no email app can take feedback. Each test starts the local server, and
 * most begin logged in through startLoggedIn.
 */
package cz.dornetix.ikiosek

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat
import app.home.SettingsFragment
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before fun startServer() = StandInServer.start()
    @After fun stopServer() = StandInServer.stop()

    /**
     * The settle lets the drawer's fragment transaction commit before the fragment is looked up by
     * tag fr_set; the cast fails if anything else holds that tag.
     */
    private fun MainActivity.openSettings(): SettingsFragment {
        tapDrawer(R.id.nav_settings)
        settle(600)
        return supportFragmentManager.findFragmentByTag("fr_set") as SettingsFragment
    }

    @Test
    fun drawerOpensSettings() {
        val activity = startLoggedIn()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer)
        // computeScroll advances the drawer's slide by hand, and each waitFor round repeats it
        // until the drawer is in the wanted state.
        fun slid(open: Boolean) = waitFor { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) == open } // no frames are drawn here
        shadowOf(activity).clickMenuItem(android.R.id.home)
        slid(true)
        assertEquals(5, activity.findViewById<NavigationView>(R.id.nav_view).menu.size())

        val settings = activity.openSettings()
        slid(false)
        // Settings is shown over home, which is hidden rather than removed, and back shows home
        // again.
        assertTrue(activity.homeFragment!!.isHidden)
        for (key in listOf("pref_theme", "pref_backlight", "pref_low_performance", "pref_zoom", "pref_wifi_download",
                "pref_delete_issues", "pref_feedback", "pref_terms", "pref_privacy", "pref_version")) {
            assertTrue(key, settings.findPreference<Preference>(key)!!.isVisible)
        }
        assertEquals(10, settings.listView.adapter!!.itemCount) // the consent row shows only once consent is asked for
        assertEquals(activity.getString(R.string.app_version, "1.1.5", 12), settings.findPreference<Preference>("pref_version")!!.summary)
        activity.onBackPressed()
        settle(300)
        assertNull(activity.supportFragmentManager.findFragmentByTag("fr_set"))
        assertFalse(activity.homeFragment!!.isHidden)
    }

    @Test
    fun darkThemeRedrawsDark() {
        logIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { controller.get().homeFragment!!.isAdded }
        val light = controller.get()
        val lightAccent = ContextCompat.getColor(light, R.color.accent)
        // activities of earlier tests are never destroyed, and AppCompat would recreate them too
        AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .let { (it.get(null) as MutableCollection<WeakReference<*>>).removeAll { d -> d.get() !== light.delegate } }
        val theme = light.openSettings().findPreference<ListPreference>("pref_theme")!!
        // The change listener runs first and the value is set only if it accepts, the order a
        // user's choice goes through, so the listener applies the theme.
        if (theme.callChangeListener("2")) theme.value = "2"
        // The controller swaps in the recreated activity, so the wait is for a new instance rather
        // than a flag.
        waitFor { controller.get() !== light }
        val dark = controller.get()
        // Theme value 2 is stored under key "2" and yields night mode with a different accent
        // color.
        assertEquals(2, dark.getSharedPreferences("ikiosek", Context.MODE_PRIVATE).getInt("2", 0))
        assertEquals(Configuration.UI_MODE_NIGHT_YES, dark.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        assertNotEquals(lightAccent, ContextCompat.getColor(dark, R.color.accent))
        // The settings fragment is there again after recreation.
        assertNotNull(dark.supportFragmentManager.findFragmentByTag("fr_set"))
        controller.pause().stop().destroy() // and back to the default, as the next start would set
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun deleteDownloadedIssuesEmptiesTheFolder() {
        val activity = startLoggedIn()
        downloadIssue("103")
        val folder = File(activity.filesDir, "i")
        assertTrue(folder.walk().any { it.isFile })
        val settings = activity.openSettings()
        // The folder size arrives after the screen is shown, hence the wait.
        waitFor { settings.issueSize > 0 }
        val delete = settings.findPreference<Preference>("pref_delete_issues")!!
        assertNotEquals(activity.getString(R.string.settings_no_downloaded_issues), delete.summary)
        // Worked summary: a size of 512 bytes formats as 0.5 kB, with one decimal.
        settings.issueSize = 512
        settings.refreshIssueSizeSummary()
        assertEquals(activity.getString(R.string.settings_delete_issues_text, "%.1f kB".format(0.5f)), delete.summary)
        // Deleting brings issueSize to 0, switches to the empty summary, removes every file under
        // i and marks issue 103 as not downloaded.
        delete.performClick()
        waitFor { settings.issueSize == 0L }
        assertEquals(activity.getString(R.string.settings_no_downloaded_issues), delete.summary)
        assertFalse(folder.walk().any { it.isFile })
        assertFalse(App.library.findItem("103")!!.isDownloaded)
    }

    @Test
    fun settingsAreStoredUnderTheirKeysAndLinksOpen() {
        val activity = startLoggedIn()
        val settings = activity.openSettings()
        val prefs = activity.getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
        // The getBoolean default is the opposite of the switch, so the assertion fails when the
        // click does not write its key, such as "7" for backlight.
        for ((pref, key) in listOf("pref_backlight" to "7", "pref_low_performance" to "b", "pref_wifi_download" to "9")) {
            val switch = settings.findPreference<SwitchPreferenceCompat>(pref)!!
            switch.performClick()
            assertEquals(key, switch.isChecked, prefs.getBoolean(key, !switch.isChecked))
        }
        val zoom = settings.findPreference<SeekBarPreference>("pref_zoom")!!
        // Zoom step 6 is stored under "8" and shown as 400 in the summary.
        if (zoom.callChangeListener(6)) zoom.value = 6
        assertEquals(6, prefs.getInt("8", 0))
        assertEquals(activity.getString(R.string.settings_zoom_text, 400), zoom.summary)

        for ((pref, url) in listOf("pref_terms" to R.string.url_terms, "pref_privacy" to R.string.url_privacy)) {
            settings.findPreference<Preference>(pref)!!.performClick()
            assertEquals(activity.getString(url), shadowOf(activity).nextStartedActivity.dataString)
        }
    }

    @Test
    fun feedbackWithoutEmailAppShowsToast() {
        val activity = startLoggedIn()
        // checkActivities(true) makes startActivity throw when no installed activity can handle
        // the intent, as with no email app.
        shadowOf(activity.application).checkActivities(true)
        activity.openSettings().findPreference<Preference>("pref_feedback")!!.performClick()
        assertEquals(activity.getString(R.string.error_no_email_client_installed), ShadowToast.getTextOfLatestToast())
        // Nothing was started, so the failed start ended in the toast instead.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
