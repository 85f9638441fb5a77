/*
 * Drives the list screens reached from home: issue lists, the magazine grid, bookmarks and search,
 * all against StandInServer started per test. Navigation is checked by taking the intent the
 * current activity just started, asserting its target class and building that activity from it
 * with follow. Taps are spaced with settle because the app ignores taps that come within its
 * shared tap guard. Filter results are read back from each activity's adapter after a short
 * settle.
 */
package cz.dornetix.ikiosek

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.holder.BookmarkViewHolder
import app.holder.IssueViewHolder
import app.holder.MagazineSearchViewHolder
import app.holder.MagazineViewHolder
import app.issues.filterBookmarks
import app.home.SelectionSheetFragment
import app.library.Item
import app.library.Magazine
import cz.dornetix.ikiosek.IssueListActivity.Companion.ListMode
import cz.dornetix.ikiosek.ui.ItemSelector
import kotlinx.coroutines.runBlocking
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    @Before fun startServer() = StandInServer.start()
    @After fun stopServer() = StandInServer.stop()

    /** Builds the activity [from] has just started, which must be a [T]. */
    private inline fun <reified T : Activity> follow(from: Activity): T {
        // nextStartedActivity removes the intent it returns, so each started activity can be
        // followed or inspected only once.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** Taps the home page header of section [type]. */
    private fun MainActivity.tapHeader(type: Int) {
        settle(600) // past the shared 500 ms tap guard
        homeRow(type)!!.itemView.performClick()
    }

    private fun IssueListActivity.shown(): List<String> {
        settle(200)
        return adapter.items.map { it.id }
    }

    /** Opens the picker of [selector] and picks the option named [name]. */
    private fun FragmentActivity.pick(selector: Int, name: String) {
        findViewById<ItemSelector>(selector).textView.performClick()
        settle(300)
        val sheet = supportFragmentManager.findFragmentByTag("fr_sel") as SelectionSheetFragment
        // Elvis binds tighter than ==, so a Magazine option is matched by its name and any other
        // option by its payload itself, as with the year "2023".
        val position = sheet.recyclerAdapter.items.indexOfFirst { (it.payload as? Magazine)?.name ?: it.payload == name }
        sheet.recyclerView.holderAt(position).itemView.performClick()
        settle(300)
        // Picking must also dismiss the sheet.
        assertNull(supportFragmentManager.findFragmentByTag("fr_sel"))
    }

    /** Taps the clear button of [selector], which then shows its bound text [bound] again. */
    private fun Activity.clear(selector: Int, bound: Int) {
        findViewById<ItemSelector>(selector).button.performClick()
        settle(200)
        assertEquals(getString(bound), findViewById<ItemSelector>(selector).textView.text.toString())
    }

    /** Reads [id] in the reader, bookmarks page [page] there and goes back to the home screen. */
    private fun bookmark(home: ActivityController<MainActivity>, id: String, page: Int) {
        val main = home.get()
        val reader = openReader(main, downloadIssue(id), page).get()
        reader.tap(R.id.action_add_bookmark)
        reader.finish()
        settle(200)
        // Pausing and resuming the home activity runs its resume path again once the reader is
        // gone, before any header is tapped.
        home.pause().resume()
        settle(200)
    }

    @Test
    fun issueListFiltersByMagazineYearAndMonth() {
        val main = startLoggedIn()
        main.tapHeader(Item.HeaderRecentIssues)
        val list = follow<IssueListActivity>(main)
        assertEquals(8, list.shown().size)

        // Each pick narrows the previous result: the magazine leaves three issues, the year two,
        // and the fifth months entry only 102.
        list.pick(R.id.selector_magazine, "Dílna a stroj")
        assertEquals(setOf("101", "102", "103"), list.shown().toSet())
        list.pick(R.id.selector_year, "2023")
        assertEquals(setOf("101", "102"), list.shown().toSet())
        list.pick(R.id.selector_month, list.resources.getStringArray(R.array.months)[4])
        assertEquals(listOf("102"), list.shown())

        // Clearing the month gives back the year-and-magazine result, and clearing the other two
        // restores all 8.
        list.clear(R.id.selector_month, R.string.month)
        assertEquals(setOf("101", "102"), list.shown().toSet())
        list.clear(R.id.selector_year, R.string.year)
        list.clear(R.id.selector_magazine, R.string.magazine)
        assertEquals(8, list.shown().size)
    }

    @Test
    fun issueCellOpensDownloadedCancelsRunningOrRequestsDownload() {
        val main = startLoggedIn()
        // Downloaded before the list opens, so 102 is the cell that opens directly while 201 is
        // not downloaded.
        downloadIssue("102")
        main.tapDrawer(R.id.nav_all)
        val list = follow<IssueListActivity>(main)
        val grid = list.findViewById<RecyclerView>(R.id.recycler_view)
        // Positions come from the displayed id order; shown also settles before reading.
        fun cell(id: String) = grid.holderAt(list.shown().indexOf(id)) as IssueViewHolder

        val issue = App.library.findItem("201")!!
        val cell = cell("201")
        assertTrue(cell.title.width > cell.cardView.width / 2) // the title row under the cover, a column wide
        val selector = cell.selector
        // On an issue that is not downloaded, the first tap registers a download task and a second
        // tap cancels it, leaving the issue neither downloaded nor downloading.
        selector.performClick()
        assertNotNull(App.downloadManager.findTask(issue))
        selector.performClick()
        settle(300)
        assertNull(App.downloadManager.findTask(issue))
        assertFalse(issue.isDownloaded || issue.isDownloading)

        // The last tap was only 300 ms ago, so another 600 ms passes the tap guard before tapping
        // 102.
        settle(600)
        cell("102").selector.performClick()
        // A downloaded issue opens at once, passing its id as the "iss" extra.
        assertEquals("102", shadowOf(list).nextStartedActivity.getStringExtra("iss"))

        val closed = Robolectric.buildActivity(IssueListActivity::class.java).setup() // a list with no screen under it
        closed.pause().stop().destroy()
        // Destroying a list must empty the download manager's listener reference.
        assertNull(App.downloadManager.listener?.get()) // no download events reach the closed list
    }

    @Test
    fun magazineListShowsLogosAndOpensMagazineIssues() {
        val main = startLoggedIn()
        main.tapHeader(Item.HeaderMagazines)
        val magazines = follow<MagazineListActivity>(main)
        val grid = magazines.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(4, grid.adapter!!.itemCount)
        val cell = grid.holderAt(1) as MagazineViewHolder
        // The logo loads asynchronously, so the check waits for a bitmap before asserting
        // visibility.
        waitFor { cell.image.drawable is BitmapDrawable }
        assertEquals(View.VISIBLE, cell.image.visibility)

        settle(600)
        cell.selector.performClick()
        val list = follow<IssueListActivity>(magazines)
        assertEquals(setOf("201", "202", "203"), list.shown().toSet())
        // A list opened from a magazine keeps that magazine fixed, so its magazine selector is not
        // clickable.
        assertFalse(list.findViewById<ItemSelector>(R.id.selector_magazine).textView.isClickable)
    }

    @Test
    fun bookmarkListShowsReaderBookmarksFiltersAndOpensPage() {
        val home = startLoggedInController()
        val main = home.get()
        // Two bookmarks in different magazines: issue 103 at page 4 and 401 at page 2.
        bookmark(home, "103", 4)
        bookmark(home, "401", 2)
        main.tapHeader(Item.HeaderBookmarks)
        val list = follow<BookmarkListActivity>(main)
        settle(200)
        assertEquals(2, list.adapter.itemCount)

        list.pick(R.id.selector_magazine, "Knihovna strojaře")
        assertEquals(listOf("401"), list.adapter.items.map { it.id })
        val cell = list.findViewById<RecyclerView>(R.id.recycler_view).holderAt(0) as BookmarkViewHolder
        cell.selectorView.performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals("401", intent.getStringExtra("iss"))
        // The page arrives as "pge"; -1 is only the fallback for a missing extra.
        assertEquals(2, intent.getIntExtra("pge", -1))

        list.clear(R.id.selector_magazine, R.string.magazine)
        assertEquals(2, list.adapter.itemCount)
        val june = App.library.findItem("401")!!.publishMonth // 103 is from February of the same year
        // runBlocking lets the test call filterBookmarks directly; with no magazine, the year 2024
        // and 401's month, only 401 remains.
        assertEquals(listOf("401"), runBlocking { filterBookmarks(null, 2024, june, list) }.map { it.id })
    }

    @Test
    fun eachListOpensFromHomeHeaderAndDrawer() {
        val home = startLoggedInController()
        val main = home.get()
        // Reading 103 for the bookmark also makes it the only recently viewed issue, which the
        // last check expects.
        bookmark(home, "103", 0)
        val lists = listOf(
            Triple(Item.HeaderRecentlyViewed, R.id.nav_last, ListMode.LAST),
            Triple(Item.HeaderRecentIssues, R.id.nav_all, ListMode.ALL),
            Triple(Item.HeaderBookmarks, R.id.nav_bookmarks, -1),
            Triple(Item.HeaderMagazines, R.id.nav_magazines, -1))
        // For each section, the header tap and the drawer entry must start the same activity with
        // the same "mde" extra; bookmarks and magazines expect getIntExtra's -1 fallback.
        for ((header, drawer, mode) in lists) {
            main.tapHeader(header)
            val fromHeader = shadowOf(main).nextStartedActivity
            main.tapDrawer(drawer)
            val fromDrawer = shadowOf(main).nextStartedActivity
            assertEquals(fromHeader.component, fromDrawer.component)
            assertEquals(mode, fromDrawer.getIntExtra("mde", -1))
        }
        main.tapHeader(Item.HeaderRecentlyViewed)
        assertEquals(listOf("103"), follow<IssueListActivity>(main).shown()) // continue reading
    }

    @Test
    fun searchFindsMagazineAndItsIssuesOrNothing() {
        val main = startLoggedIn()
        // The settle keeps the menu tap outside the tap guard.
        settle(600)
        shadowOf(main).clickMenuItem(R.id.action_search)
        val search = follow<SearchActivity>(main)
        // The SearchView is found by scanning the toolbar's direct children and taking the first
        // one.
        val query = search.findViewById<Toolbar>(R.id.toolbar).let { t -> (0 until t.childCount).map { t.getChildAt(it) }.filterIsInstance<SearchView>().first() }
        val results = search.findViewById<RecyclerView>(R.id.recycler_view)

        // The accent-free query matches the magazine and its three issues; the results hold the
        // magazine at position 1 and the issues header at position 2.
        query.setQuery("frezar", false)
        waitFor { results.adapter!!.itemCount > 0 }
        assertEquals(setOf("201", "202", "203"), search.adapter.items.map { it.id }.toSet())
        val magazine = results.holderAt(1) as MagazineSearchViewHolder
        assertEquals("Frézař dnes", magazine.magazine!!.name)
        settle(600)
        magazine.itemView.performClick()
        assertEquals(ListMode.MAGAZINE, shadowOf(search).nextStartedActivity.getIntExtra("mde", -1))

        settle(600)
        results.holderAt(2).itemView.performClick() // the issues header: show all
        val all = follow<IssueListActivity>(search)
        assertEquals(ListMode.SEARCH, all.intent.getIntExtra("mde", -1))
        assertEquals(setOf("201", "202", "203"), all.shown().toSet())

        query.setQuery("xyzzy", false)
        // A query matching nothing must empty the result list.
        waitFor { results.adapter!!.itemCount == 0 }
    }
}
