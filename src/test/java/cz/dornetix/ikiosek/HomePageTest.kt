/*
 * Exercises the home screen against StandInServer, which each test starts before and stops after.
 * Tests open a logged-in MainActivity through shared helpers, then read the home adapter's row
 * types, the row view holders, the footer texts and App.library's state. Server data is changed
 * with addIssues, which edits the catalogue file before the next load. Reloads are forced with
 * pullToRefresh, which calls the page's refresh listener directly. Loads finish asynchronously, so
 * every check that depends on one waits with waitFor first.
 */
package cz.dornetix.ikiosek

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.graphics.drawable.BitmapDrawable
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.analytics.UiUtils
import app.holder.IssueListViewHolder
import app.holder.IssueViewHolder
import app.holder.MagazineListViewHolder
import app.holder.MagazineViewHolder
import app.home.HomePageFragment
import app.library.Item
import app.library.Library
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomePageTest {
    @Before fun startServer() = StandInServer.start()
    @After fun stopServer() = StandInServer.stop()

    private val MainActivity.home: HomePageFragment get() = homeFragment!!

    private fun MainActivity.footer(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The count is used twice, once to choose the plural form and once as its format argument, and
     * the result fills library_items, so footers are compared with the app's own resources.
     */
    private fun MainActivity.itemsText(n: Int) = getString(R.string.library_items, resources.getQuantityString(R.plurals.items_count, n, n))

    /** What the swipe gesture calls: the listener the page gave its SwipeRefreshLayout. */
    private fun pullToRefresh(home: HomePageFragment) {
        // SwipeRefreshLayout keeps its listener in a private field with no getter, so it is read
        // by reflection; getDeclaredField throws if that field name no longer exists.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(home.swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // onRefresh must have started a load synchronously, seen as ready turning true, before the
        // wait for it to turn false; otherwise the wait could pass before any reload began.
        assertTrue(App.library.ready)
        waitFor(30000) { !App.library.ready }
    }

    /** Adds issues to the stand-in's catalogue (with a first page, which gives the cover size). */
    private fun addIssues(provider: String, ids: IntRange) {
        val catalogue = File(StandInServer.data, "catalogue.json")
        // Issue 101's first page is copied for each new id; Kotlin's copyTo refuses to overwrite,
        // so adding the same id twice in one test fails. Each entry ends with a comma so it can
        // precede the existing first issue.
        val entries = ids.joinToString("") {
            File(StandInServer.data, "issues/101/page/1.png").copyTo(File(StandInServer.data, "issues/$it/page/1.png"))
            """{"id": "$it", "provider": "$provider", "content_type": "emag_publication", "title_id": 1, "title": "Dílna $it",
               "short_title": "Nové", "published": "2024-07-01", "bought": "2024-07-02"},"""
        }
        // New entries go right after the array opener, ahead of the served issues; if the file
        // lacks that exact text, replace changes nothing.
        catalogue.writeText(catalogue.readText().replace("\"issues\": [", "\"issues\": [$entries"))
    }

    /** Whether [view] shows a bitmap shaped as a served [w]x[h] image; not while it shows none (or the loader's empty placeholder). */
    private fun showsServed(view: ImageView, w: Int, h: Int) = (view.drawable as? BitmapDrawable)?.bitmap?.let { it.height == it.width * h / w } == true

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun homeListsServerSectionsFooterAndReloadsOnPullAndAfterAnHour() {
        warmUpNativeGraphics()
        val start = System.currentTimeMillis()
        val controller = startLoggedInController()
        val main = controller.get()
        val home = main.home
        assertEquals(listOf(Item.HeaderRecentIssues, Item.ListData, Item.HeaderMagazines, Item.MagazineData), home.adapter.items.map { it.type })

        val latest = main.homeRow(Item.ListData) as IssueListViewHolder
        assertEquals("401", latest.issues.first().id) // bought last
        val cover = latest.recyclerView.findViewHolderForAdapterPosition(0) as IssueViewHolder
        // Only the aspect ratio is checked: for the 300x420 cover, a bitmap 150 wide passes only
        // at 150 * 420 / 300 = 210 high.
        waitFor { showsServed(cover.image, 300, 420) } // the served cover, resized to the cell
        val logos = main.homeRow(Item.MagazineData) as MagazineListViewHolder
        assertEquals(4, logos.magazines.size)
        val logo = logos.itemView.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0) as MagazineViewHolder
        waitFor { showsServed(logo.image, 200, 80) } // the served logo
        assertEquals(View.GONE, logo.title.visibility)

        assertEquals(main.itemsText(8), main.footer(R.id.footer_title))
        // The long under key "6" in the "ikiosek" preferences must have been written during this
        // test's load, so it is not older than start; the footer subtitle formats that same value.
        val updated = main.getSharedPreferences("ikiosek", Context.MODE_PRIVATE).getLong("6", 0)
        assertTrue(updated >= start)
        assertEquals(main.getString(R.string.library_updated, UiUtils.formatTimestamp(updated, main)), main.footer(R.id.footer_subtitle))

        // Kept to prove that a reload reuses the object of an issue it already knew instead of
        // replacing it.
        val known = App.library.findItem("101")
        addIssues("floowiecnc", 104..104)
        pullToRefresh(home)
        assertEquals(Library.LoadState.Finished, App.library.state)
        assertEquals("104", (main.homeRow(Item.ListData) as IssueListViewHolder).issues.first().id)
        assertSame(known, App.library.findItem("101"))
        assertEquals(main.itemsText(9), main.footer(R.id.footer_title))

        // Moving the last refresh two hours back makes it older than an hour, so the pause and
        // resume must start a new load, again seen as ready turning true and then false.
        home.lastRefreshTime -= 2 * DateUtils.HOUR_IN_MILLIS
        controller.pause().resume()
        assertTrue(App.library.ready)
        waitFor(30000) { !App.library.ready }
    }

    @Test
    fun stoppedServerShowsErrorWhoseRetryReloads() {
        logIn()
        // Stopped before the activity is built, so the very first load fails and the empty view
        // shows the error image with a retry button.
        StandInServer.stop()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get().home
        waitFor(30000) { App.library.state == Library.LoadState.Error }
        assertEquals(View.VISIBLE, home.emptyView.visibility)
        assertEquals(R.drawable.ic_error, shadowOf(home.emptyImageView.drawable).createdFromResId)
        assertEquals(View.VISIBLE, home.retryButton.visibility)

        StandInServer.start()
        home.retryButton.performClick()
        waitFor(30000) { App.library.state == Library.LoadState.Finished }
        assertEquals(View.GONE, home.emptyView.visibility)
        assertTrue(home.adapter.items.any { it.type == Item.ListData })
    }

    @Test
    fun offlineShowsNoConnectionUntilTheNetworkReturns() {
        logIn()
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor(30000) { App.library.state == Library.LoadState.Error }
        assertEquals(-3, App.library.loadResult!!.code)
        assertEquals(R.drawable.ic_no_internet, shadowOf(main.home.emptyImageView.drawable).createdFromResId)
        assertEquals(View.GONE, main.home.retryButton.visibility)

        connectivity.setActiveNetworkInfo(network)
        // No retry tap is made here: restoring the saved network info and sending the connectivity
        // broadcast alone must bring the library to Finished.
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor(30000) { App.library.state == Library.LoadState.Finished }
        assertEquals(View.GONE, main.home.emptyView.visibility)
    }

    @Test
    fun libraryPagesThroughAFullLastPageAndKeepsItemsWhenALaterUpdateFails() {
        // The 94 added issues plus the 8 served ones give the 102 counted below.
        addIssues("floowiecnc", 1001..1094) // 100 issues of one provider: pages of 50, 50 and an empty one
        val main = startLoggedIn()
        assertEquals(102, App.library.itemCount())
        assertEquals(main.itemsText(102), main.footer(R.id.footer_title))

        // With the server stopped the refresh fails, yet the 102 loaded items stay and the list
        // starts with an Item.Updated row instead of the empty error view.
        StandInServer.stop()
        pullToRefresh(main.home)
        assertEquals(Library.LoadState.Error, App.library.state)
        assertEquals(102, App.library.itemCount())
        assertEquals(Item.Updated, main.home.adapter.items.first().type)
        assertEquals(View.GONE, main.home.emptyView.visibility)
    }
}
