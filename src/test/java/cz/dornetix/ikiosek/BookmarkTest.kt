/*
 * Robolectric tests of bookmarks across the home page, the reader and the library. They cover
 * adding bookmarks in portrait and landscape, opening a bookmark at its page, and removing it from
 * the reader or the card menu. They also cover the right-hand page of a spread and reloading from
 * files. Each test starts the server the downloads come from and stops it afterwards. Helpers
 * drive the home activity and the reader it starts.
 */
package cz.dornetix.ikiosek

import androidx.recyclerview.widget.RecyclerView
import app.holder.BookmarkListViewHolder
import app.holder.BookmarkViewHolder
import app.library.Item
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BookmarkTest {
    @Before fun startServer() = StandInServer.start()
    @After fun stopServer() = StandInServer.stop()

    /** Starts the reader that [main] asked for and waits for its pages. */
    private fun reader(main: MainActivity): ActivityController<IssueActivity> {
        // Builds the reader from the intent that main last started, the way the system would
        // launch it.
        val controller = Robolectric.buildActivity(IssueActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        // The pager adapter appears only once the pages are ready.
        waitFor { controller.get().viewPager.adapter != null }
        return controller
    }

    /** Opens the downloaded issue [id] by tapping its cover on the home page. */
    private fun openFromHome(main: MainActivity, id: String): ActivityController<IssueActivity> {
        main.cover(id).selector.performClick()
        return reader(main)
    }

    /**
     * The remove action is visible only while the shown page has a bookmark.
     */
    private fun IssueActivity.removeShown() = toolBar.menu.findItem(R.id.action_remove_bookmark).isVisible

    private fun back(home: ActivityController<MainActivity>, reader: ActivityController<IssueActivity>) {
        // The reader is torn down, then home is paused and resumed, so home passes through
        // onResume again and shows the changed bookmarks.
        reader.get().finish()
        reader.pause().stop().destroy()
        home.pause().resume()
    }

    /**
     * Page indices of the home row's bookmarks, or null when the home page has no bookmarks row.
     */
    private fun bookmarks(main: MainActivity) = (main.homeRow(Item.Bookmarks) as BookmarkListViewHolder?)?.bookmarks?.map { it.page }

    private fun firstCard(main: MainActivity) = (main.homeRow(Item.Bookmarks) as BookmarkListViewHolder).itemView
        .findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0) as BookmarkViewHolder

    @Test
    fun bookmarksFromPortraitAndLandscapeShowOnHomeOpenTheirPageAndGoWhenRemoved() {
        val home = startLoggedInController()
        val main = home.get()
        val issue = downloadIssue("103")
        var controller = openFromHome(main, "103")
        controller.get().tap(R.id.action_add_bookmark, 2) // page 3
        assertTrue(controller.get().removeShown())
        // The qualifier switch and the configuration change recreate the reader in landscape,
        // where one pager item holds two pages.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // In landscape, index 4 is the spread of pages 8 and 9, and the bookmark is stored for its
        // left page, index 7, as the list below shows.
        controller.get().tap(R.id.action_add_bookmark, 4) // pages 8-9
        assertTrue(controller.get().removeShown())
        // Back in portrait before returning, so home lays out as it did at the start.
        RuntimeEnvironment.setQualifiers("+port")
        back(home, controller)
        assertEquals(listOf(7, 2), bookmarks(main)) // newest first

        val card = firstCard(main)
        // The card shows page 8, one more than the stored index 7.
        assertEquals(main.getString(R.string.page_number, 8), card.pageNumberView.text.toString())
        card.selectorView.performClick()
        controller = reader(main)
        // The reader opens at the stored index 7.
        assertEquals(7, controller.get().viewPager.currentItem)
        assertTrue(controller.get().removeShown())
        controller.get().tap(R.id.action_remove_bookmark)
        assertFalse(controller.get().removeShown())
        back(home, controller)
        assertEquals(listOf(2), bookmarks(main))

        // Removing the last bookmark from its card menu drops the home row, so bookmarks() becomes
        // null.
        firstCard(main).menuButton.performClick()
        clickFirstPopupMenuItem()
        settle(300)
        assertEquals(null, bookmarks(main))
        // The bookmarks header goes as well.
        assertFalse(main.homeFragment!!.adapter.items.any { it.type == Item.HeaderBookmarks })
        // Removal also deletes the issue's part for index 2 and its file in the bookmark
        // directory.
        assertFalse(issue.hasPart(2) || File(App.dataManager.getBookmarkDirectory("103"), "2").exists())
    }

    @Test
    fun spreadFindsAndRemovesTheRightHandPageBookmark() {
        val main = startLoggedIn()
        val issue = downloadIssue("103")
        val controller = openFromHome(main, "103")
        controller.get().tap(R.id.action_add_bookmark, 8) // page 9, right of the spread 8-9
        rotate(controller, "+land")
        // Page index 8 lies in the landscape spread (8 + 1) / 2 = 4, whose left page is index 7.
        assertEquals(4, controller.get().viewPager.currentItem)
        // The remove action also counts a bookmark on the right-hand page of the spread.
        assertTrue(controller.get().removeShown())
        controller.get().tap(R.id.action_remove_bookmark)
        assertFalse(issue.hasPart(8))
        // The bookmark leaves the library list as well.
        assertTrue(App.library.bookmarks.isEmpty())
        assertFalse(controller.get().removeShown())
    }

    @Test
    fun bookmarksSurviveARestartNewestFirst() {
        val main = startLoggedIn()
        downloadIssue("103")
        downloadIssue("401")
        var controller = openFromHome(main, "401")
        // Index 5 of issue 401 is bookmarked first.
        controller.get().tap(R.id.action_add_bookmark, 5)
        controller.get().finish()
        controller = openFromHome(main, "103")
        controller.get().tap(R.id.action_add_bookmark, 1)
        controller.get().tap(R.id.action_add_bookmark, 6)

        // Rebuilds the library from the stored files, as after a restart.
        reloadLibraryFromFiles()
        // Newest first across issues: indices 6 and 1 of 103 were added after index 5 of 401.
        assertEquals(listOf("103" to 6, "103" to 1, "401" to 5), App.library.bookmarks.map { it.id to it.page })
        // The stored parts of 103 are exactly its bookmarked pages.
        assertEquals(listOf(1, 6), App.library.findItem("103")!!.parts!!.map { it.page }.sorted())
    }
}
