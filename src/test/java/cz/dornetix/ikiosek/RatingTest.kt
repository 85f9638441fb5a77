/*
 * Robolectric tests of the rating prompt, a bottom sheet whose launch-time appearance depends on
 * two values in the ikiosek prefs: "rt", when the last prompt was shown, and "rm", a count that
 * lengthens the wait and at 12 ends prompting. Each test logs in, presets both values, relaunches
 * MainActivity and drives the sheet, then reads back the count and the intent the answer started.
 */
package cz.dornetix.ikiosek

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RatingTest {
    private val day = DateUtils.DAY_IN_MILLIS
    /**
     * A getter, so every access reads the prefs of the current test's application.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("ikiosek", Context.MODE_PRIVATE)

    @Before fun startServerAndLogIn() {
        StandInServer.start()
        logIn()
    }

    @After fun stopServer() = StandInServer.stop()

    /**
     * Held so the next launch can finish the previous activity first.
     */
    private var last: MainActivity? = null

    /** Starts the app (leaving the last start) with the last prompt [daysAgo] days back (0: never) and [count] "later"s. */
    private fun launch(daysAgo: Long, count: Int = 0): MainActivity {
        last?.finish()
        // commit, not apply, so both values are on disk before setup reads them; for example
        // daysAgo 6 stores now minus six days, and daysAgo 0 stores 0.
        prefs.edit().putLong("rt", if (daysAgo == 0L) 0 else System.currentTimeMillis() - daysAgo * day).putInt("rm", count).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.homeFragment!!.isAdded }
        last = activity
        return activity
    }

    /**
     * Null both when the latest dialog is of another kind and when the sheet is no longer showing,
     * which is how the tests assert that no prompt is up.
     */
    private fun sheet() = (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.takeIf { it.isShowing }

    private fun tap(id: Int) = sheet()!!.findViewById<View>(id)!!.performClick()

    @Test
    fun promptAfterFiveDaysAndRateOpensStoreListing() {
        val before = System.currentTimeMillis()
        val activity = launch(daysAgo = 6)
        assertNotNull(sheet())
        assertTrue(prefs.getLong("rt", 0) >= before)
        // The first yes leads to a second step, whose yes opens the store listing.
        tap(R.id.button_yes)
        tap(R.id.button_yes)
        assertNull(sheet())
        // Rating sets the count straight to 12, the value that ends prompting in the last test.
        assertEquals(12, prefs.getInt("rm", 0))
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${activity.packageName}", store.dataString)
    }

    @Test
    fun laterAnswersRaiseTheCountAsCoded() {
        fun count(vararg answer: () -> Unit): Int {
            launch(daysAgo = 6)
            answer.forEach { it() }
            assertNull(sheet())
            return prefs.getInt("rm", 0)
        }
        val back = { sheet()!!.cancel(); settle(100) }
        // Each call starts again from count 0 and six days back. After a first yes, declining or
        // leaving adds 1; after a first no, the same adds 2; closing or leaving at once adds 1.
        assertEquals(1, count({ tap(R.id.button_yes) }, { tap(R.id.button_no) }))
        assertEquals(1, count({ tap(R.id.button_yes) }, back))
        assertEquals(2, count({ tap(R.id.button_no) }, { tap(R.id.button_no) }))
        assertEquals(2, count({ tap(R.id.button_no) }, back))
        assertEquals(1, count({ tap(R.id.close) }))
        assertEquals(1, count(back))
    }

    @Test
    fun contactRaisesCountByFourAndSendsSupportEmail() {
        val activity = launch(daysAgo = 6)
        tap(R.id.button_no)
        tap(R.id.button_yes)
        assertEquals(4, prefs.getInt("rm", 0))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:", email.dataString)
        assertEquals(listOf(activity.getString(R.string.cnc_support_email)), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals(activity.getString(R.string.support_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Uživatel: jana.novakova@example.cz\n"))
    }

    @Test
    fun intervalGrowsWithEachLaterAndStopsAtTwelve() {
        launch(daysAgo = 0)
        assertNull(sheet())
        assertTrue(prefs.getLong("rt", 0) > 0)

        // With count 2 the wait is longer than 18 days, and a launch that shows no prompt leaves
        // rt as it was.
        launch(daysAgo = 18, count = 2)
        assertNull(sheet())
        assertTrue(prefs.getLong("rt", 0) < System.currentTimeMillis() - 17 * day)

        launch(daysAgo = 20, count = 2)
        assertNotNull(sheet())
        sheet()!!.dismiss()

        launch(daysAgo = 1000, count = 12)
        assertNull(sheet())
    }
}
