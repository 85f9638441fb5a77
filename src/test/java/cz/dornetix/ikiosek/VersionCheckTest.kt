/*
 * Robolectric tests of the launch-time version check. The server's version.json maps And and the
 * package name, or an alias naming another entry, to rules whose keys compare the app's version
 * code 12. The resulting mode decides what MainActivity shows: 3 blocks with the rule's own texts
 * and link, 2 blocks with a store button, 1 offers an update dialog on some launches, and 0
 * results when no rule matches. The last test calls VersionCheckCoroutine.invokeSuspend directly
 * to trace key parsing and what stays stored in the cnc prefs.
 */
package cz.dornetix.ikiosek

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.home.AppUpdateFragment
import app.issues.VersionCheckCoroutine
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {
    private val pkg = BuildConfig.APPLICATION_ID

    @Before fun startServer() = StandInServer.start()
    @After fun stopServer() = StandInServer.stop()

    /**
     * The server answers from this file in its data copy, so each call changes the next answer.
     */
    private fun serve(rules: String) = File(StandInServer.data, "version.json").writeText(rules)

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.updateFragment() = supportFragmentManager.findFragmentByTag("fr_upd") as AppUpdateFragment?

    private fun MainActivity.blockedOn(title: String): AppUpdateFragment {
        // Waits until the text panel's alpha reaches 1 before its texts are read.
        waitFor { updateFragment()?.view?.findViewById<View>(R.id.text_panel)?.alpha == 1f }
        assertEquals(title, updateFragment()!!.requireView().findViewById<TextView>(R.id.title).text.toString())
        // While blocked, neither the home page nor the login overlay is added.
        assertFalse(homeFragment!!.isAdded)
        assertNull(supportFragmentManager.findFragmentByTag("fr_login"))
        return updateFragment()!!
    }

    private fun MainActivity.clickButton(fragment: AppUpdateFragment): Intent {
        fragment.requireView().findViewById<Button>(R.id.button).performClick()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun terminationRuleShowsServerTextsAndOpensItsUrl() {
        // The key "=12" matches this build's version code 12, and value 3 selects the end screen
        // with the rule's title, text, button and url.
        serve("""{"And":{"$pkg":[{"=12":3,"title":"Konec","text":"Aplikace skončila","button":"Web","url":"http://127.0.0.1/konec"}]}}""")
        val activity = start()
        val fragment = activity.blockedOn("Konec")
        val view = fragment.requireView()
        assertEquals("Aplikace skončila", view.findViewById<TextView>(R.id.text).text.toString())
        assertEquals("Web", view.findViewById<Button>(R.id.button).text.toString())
        val intent = activity.clickButton(fragment)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://127.0.0.1/konec", intent.dataString)
    }

    @Test
    fun aliasedUpdateRuleBlocksWithStoreButtonAndStaysWhenServerSendsNoJson() {
        // The package's entry is a string naming another entry, whose rules apply; ">11" matches
        // version 12.
        serve("""{"And":{"$pkg":"common","common":[{">11":2}]}}""")
        val first = start()
        val title = first.getString(R.string.update_required_title)
        assertEquals("market://details?id=$pkg", first.clickButton(first.blockedOn(title)).dataString)

        // A non-JSON answer keeps the earlier blocking result, so the block stays.
        serve("Service unavailable")
        start().blockedOn(title)
    }

    @Test
    fun recommendedUpdateDialogOnTheLaunchesFreqPicks() {
        logIn()
        // With freq 2, the dialog appears on the first and third launches but not on the second.
        serve("""{"And":{"$pkg":[{"<13":1,"freq":2}]}}""")
        var activity: MainActivity? = null
        val launches = (1..3).map {
            activity?.finish() // the user leaves before the next start
            val before = ShadowDialog.getLatestDialog()
            activity = start()
            waitFor { activity!!.homeFragment!!.isAdded }
            settle(500)
            // A dialog counts only if it is not the latest one from before this launch.
            activity!! to ShadowDialog.getLatestDialog().takeIf { it !== before }
        }
        assertNotNull(launches[0].second)
        assertNull(launches[1].second)
        val (third, dialog) = launches[2]
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        assertEquals("market://details?id=$pkg", shadowOf(third).nextStartedActivity.dataString)
    }

    @Test
    fun ruleEvaluation() {
        // Built but not set up, so onCreate never runs and the activity only serves as a context.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val cnc = activity.getSharedPreferences("cnc", Context.MODE_PRIVATE)
        fun mode(vararg rules: String): Int {
            serve("""{"And":{"$pkg":[${rules.joinToString(",")}]}}""")
            return runBlocking { VersionCheckCoroutine(activity).invokeSuspend() }
        }
        assertEquals(3, mode("""{"<=12":2}""", """{">11":3}""")) // the last matching key wins
        assertEquals(2, mode("""{">=0":2}""", """{">12":3}""")) // a key that does not match keeps the mode
        assertEquals(2, mode("""{"<13":2}"""))
        assertEquals(2, mode("""{">=014":2}""")) // octal 12
        assertEquals(0, mode("""{">=0x0D":2}"""))
        assertEquals(2, mode("""{">=0":2,">=abc":3}""")) // an unparsable key keeps the mode
        // A negative value does not replace the mode.
        assertEquals(2, mode("""{">=0":2}""", """{">=0":-1}"""))
        assertEquals(1, mode("""{"=12":1}"""))
        // A mode 1 result also leaves cnc_udt_f at 1.
        assertEquals(1, cnc.getInt("cnc_udt_f", 0))

        assertEquals(3, mode("""{">=0":3,"title":"T"}"""))
        assertEquals("T", cnc.getString("cnc_ter_t", null))
        // Only the texts the rule carries are stored; cnc_ter_x stays absent.
        assertNull(cnc.getString("cnc_ter_x", null))
        assertEquals(0, mode("""{">=0":0}"""))
        assertNull(cnc.getString("cnc_ter_t", null)) // changed rules drop the stored texts

        // Seeds the stored mode for the next two calls.
        assertEquals(2, mode("""{">=0":2}"""))
        serve("""{"And":{"other.app":[{">=0":0}]}}""")
        assertEquals(2, runBlocking { VersionCheckCoroutine(activity).invokeSuspend() }) // no entry: the cache stays
        serve("{}")
        assertEquals(0, runBlocking { VersionCheckCoroutine(activity).invokeSuspend() }) // no "And": the error path
    }
}
