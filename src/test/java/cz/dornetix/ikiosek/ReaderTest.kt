/*
 * Robolectric tests of the issue reader. They cover paging through a downloaded issue with its
 * thumbnail strip and remembering the last page. They check that portrait shows single pages and
 * landscape two-page spreads, and that the thumbnail grid returns the tapped page. They also cover
 * the dialogs for an issue that is not downloaded or whose stored copy is older than the server's.
 * Each test logs in against a fresh server and uses the TestSupport helpers to download and open
 * issues.
 */
package cz.dornetix.ikiosek

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.holder.ThumbViewHolder
import app.library.LibraryItemInfo
import kotlinx.coroutines.runBlocking
import cz.dornetix.ikiosek.ui.IssuePageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/**
 * Finds the attached page view whose tag is the pager position; first() throws when that position
 * has no attached child, for example a page far from the current one.
 */
fun IssueActivity.pageView(position: Int) =
    (0 until viewPager.childCount).map { viewPager.getChildAt(it) }.filterIsInstance<IssuePageView>().first { it.tag == position }

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @Before fun startServer() = StandInServer.start()

    @After fun stopServer() {
        StandInServer.stop()
        RuntimeEnvironment.setQualifiers("+port") // the next test's device is upright again
    }

    /**
     * Goes through holderAt, so the strip scrolls to the position before the cast; a holder off
     * screen is not bound.
     */
    private fun IssueActivity.thumb(position: Int) = recyclerView.holderAt(position) as ThumbViewHolder

    @Test
    fun readsIssueSwipesRotatesAndReopensAtLastPage() {
        val main = startLoggedIn()
        val issue = downloadIssue("103")
        var reader = openReader(main, issue).get()
        assertEquals(0, reader.viewPager.currentItem)
        val cover = reader.pageView(0)
        waitFor { cover.imageLoaded && cover.imagePanel.visibility == View.VISIBLE }
        assertNotNull(cover.getImage())

        reader.viewPager.setCurrentItem(7, false)
        settle(300)
        assertNotNull(reader.recyclerView.findViewHolderForAdapterPosition(7)) // the strip scrolled along
        assertTrue(reader.thumb(7).selector.isSelected)
        assertFalse(reader.thumb(6).selector.isSelected)
        reader.viewPager.setCurrentItem(3, false)
        settle(300)

        reader.finish()
        settle(300)
        // A LibraryItemInfo freshly loaded for issue 103 shows that page index 3 was stored when
        // the reader finished.
        assertEquals(3, runBlocking { LibraryItemInfo("103").apply { load() } }.pageIndex)
        val controller = openReader(main, issue)
        reader = controller.get()
        assertEquals(3, reader.viewPager.currentItem)

        // The expected values follow spread = (page index + 1) / 2. Index 3 (page 4) lands on
        // spread 2, and issue 103's nine pages give the cover plus four spreads.
        rotate(controller, "+land")
        assertTrue(reader.isSpread)
        assertEquals(5, reader.viewPager.adapter!!.count)
        assertEquals(2, reader.viewPager.currentItem)
        assertEquals("4-5", reader.thumb(2).number.text.toString())
        // an odd page count ends on a full spread
        assertEquals("8-9", reader.thumb(4).number.text.toString())
        assertEquals(reader.thumb(2).imagePanel.layoutParams.width, reader.thumb(4).imagePanel.layoutParams.width)
    }

    @Test
    fun thumbnailGridReturnsTappedPage() {
        val main = startLoggedIn()
        val reader = openReader(main, downloadIssue("103"), 2).get()
        settle(600) // past the shared 500 ms tap guard
        shadowOf(reader).clickMenuItem(R.id.action_preview)
        // the list of started-for-result intents also holds the plain starts before it
        val request = generateSequence { shadowOf(reader).nextStartedActivityForResult }
            .first { it.intent.component!!.className == ThumbsActivity::class.java.name }
        // Built from the very intent the reader started, so the grid gets the current page to
        // highlight and the result goes back to that request.
        val grid = Robolectric.buildActivity(ThumbsActivity::class.java, request.intent).setup().get()
        val list = grid.findViewById<RecyclerView>(R.id.recycler_view)
        settle(300)
        assertTrue((list.findViewHolderForAdapterPosition(2) as ThumbViewHolder).selector.isSelected)

        list.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        assertTrue(grid.isFinishing)
        // The grid's result code is handed to the reader by hand, and the page travels in the
        // result code, since the data is null.
        shadowOf(reader).receiveResult(request.intent, shadowOf(grid).resultCode, null)
        settle(200)
        assertEquals(4, reader.viewPager.currentItem)
    }

    @Test
    fun spreadsMapPagesBothWaysAndLeaveALastOddPageAlone() {
        val main = startLoggedIn()
        val issue = downloadIssue("102") // 6 pages: cover, 2-3, 4-5, 6
        // Set before opening, so the reader starts in spread mode instead of rotating into it.
        RuntimeEnvironment.setQualifiers("+land")
        val controller = openReader(main, issue, 5)
        val reader = controller.get()
        assertEquals(4, reader.viewPager.adapter!!.count)
        // Page index 5, the lone last page 6, maps to spread 3.
        assertEquals(3, reader.viewPager.currentItem)
        settle(300)
        assertEquals(View.GONE, reader.pageView(3).image2.visibility)
        assertEquals(View.GONE, reader.thumb(3).image2.visibility)
        assertEquals("6", reader.thumb(3).number.text.toString())
        // The lone page gets half the thumbnail width of a full spread.
        assertEquals(reader.thumb(2).imagePanel.layoutParams.width, 2 * reader.thumb(3).imagePanel.layoutParams.width)

        reader.viewPager.setCurrentItem(2, false)
        settle(300)
        assertEquals(3, issue.info!!.pageIndex) // first page of the spread 4-5
        assertEquals(View.VISIBLE, reader.pageView(2).image2.visibility)

        rotate(controller, "+port")
        assertFalse(reader.isSpread)
        assertEquals(6, reader.viewPager.adapter!!.count)
        // Back in portrait, the pager shows index 3, the first page of the spread that was left at
        // position 2.
        assertEquals(3, reader.viewPager.currentItem)
    }

    @Test
    fun notDownloadedIssueShowsErrorAndClosesOnOkOrBack() {
        val main = startLoggedIn()
        // Both ways out of the error dialog must finish the reader; issue 101 is never downloaded
        // in this test.
        for (back in listOf(false, true)) {
            val reader = openReader(main, App.library.findItem("101")!!).get()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            if (back) dialog.onBackPressed() else dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            settle(100)
            assertTrue(reader.isFinishing)
        }
    }

    @Test
    fun storedCopyOlderThanIssueOffersDownloadAgain() {
        // the server's reader copy of 102 is updated after the download below
        val catalogue = StandInServer.data.resolve("catalogue.json")
        // Moving the catalogue's date far ahead makes the server's issue newer than the copy
        // downloaded next.
        catalogue.writeText(catalogue.readText().replace("2023-06-01", "2099-06-01"))
        val main = startLoggedIn()
        val issue = downloadIssue("102")
        settle(600)
        // With an outdated copy, openIssue asks in a dialog instead of starting the reader.
        IssueActivity.openIssue(main, issue, null)
        assertNull(shadowOf(main).nextStartedActivity)
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(IssueActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        settle(600)
        IssueActivity.openIssue(main, issue, null)
        // Positive starts a new download in place of the reader, and the wait lets it end before
        // the server stops.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertNull(shadowOf(main).nextStartedActivity)
        assertNotNull(App.downloadManager.findTask(issue))
        waitFor(30000) { App.downloadManager.findTask(issue) == null }
    }
}
