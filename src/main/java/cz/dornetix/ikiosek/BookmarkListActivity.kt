/*
 * Activity that lists bookmarks in a grid whose column count follows orientation and device size.
 * onCreate collects the magazines of the bookmarked issues for the filter and sizes the cells to
 * the screen width. It then runs onFilterChanged once. Every later filter change and every removal
 * launches filterBookmarks again on the main-thread scope and replaces the adapter's list. The
 * scope is cancelled in onDestroy.
 */
package cz.dornetix.ikiosek

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.AppVersionUtils
import app.holder.BookmarkViewHolder
import app.issues.filterBookmarks
import app.library.Bookmark
import app.library.Magazine
import cz.dornetix.ikiosek.ui.FilterView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Grid of all bookmarks, filtered by magazine. A tap opens the issue at the bookmarked page; the
 * card menu removes the bookmark.
 */
class BookmarkListActivity : BaseActivity(), FilterView.FilterListener, BookmarkViewHolder.BookmarkActionListener {
    /**
     * Taken when the activity is constructed, so App must already be created.
     */
    val library = App.library()
    /** The library's own list, so removed bookmarks leave it at once. */
    val bookmarks: ArrayList<Bookmark> get() = library.bookmarks
    val adapter = BookmarkAdapter()
    val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Set in onCreate before the adapter is attached, so every holder is built with the real cell
     * width.
     */
    private var itemWidth = 0
    /**
     * The current magazine filter, kept so that a removal can apply it again.
     */
    private var magazine: Magazine? = null

    inner class BookmarkAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Replaced as a whole on each filter run.
         */
        var items = ArrayList<Bookmark>()
        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as? BookmarkViewHolder)?.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_bookmark_h, parent, false)
            // Each holder receives itemWidth, the cell width computed in onCreate.
            val holder = BookmarkViewHolder(view, 2, itemWidth)
            holder.listener = this@BookmarkListActivity
            holder.selectorView.setOnClickListener {
                // Read at click time, so a recycled holder opens the bookmark it shows now.
                val bookmark = holder.bookmark
                val item = library.findItem(bookmark?.id)
                // Only a downloaded issue still in the library opens.
                if (bookmark != null && item != null && item.isDownloaded) {
                    IssueActivity.start(this@BookmarkListActivity, item, bookmark.page)
                }
            }
            return holder
        }
    }

    override fun onFilterChanged(magazine: Magazine?, year: Int?, month: Int?) {
        this.magazine = magazine
        // Runs on Dispatchers.Main, so the adapter is changed on the UI thread.
        scope.launch {
            adapter.items = filterBookmarks(magazine, year, month, this@BookmarkListActivity)
            adapter.notifyDataSetChanged()
        }
    }

    /** A bookmark was removed from its card's menu. */
    override fun onBookmarkRemoved(item: Bookmark) = onFilterChanged(magazine, null, null)

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves like back and returns to the previous screen.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(false)
        }
        // The title comes from the "ttl" extra, and a missing extra leaves the text empty.
        findViewById<TextView>(R.id.title).text = intent.getStringExtra("ttl")
        // An initial magazine from "mgz"; when one is given, the filter is locked to it further
        // down.
        magazine = intent.getParcelableExtra("mgz")

        // Magazines of the bookmarked issues offered by the filter, each once.
        val filterItems = ArrayList<Magazine>()
        for (bookmark in bookmarks) {
            // Bookmarks whose issue is not found, or has no magazine, are skipped.
            val m = library.findItem(bookmark.id)?.magazine ?: continue
            // Compared with sameIdAs, so two instances of one magazine are offered once.
            if (filterItems.none { it.sameIdAs(m) }) filterItems.add(m)
        }
        // Sorted by Magazine's natural order.
        filterItems.sort()

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        // Phone portrait 2, tablet portrait 3, phone landscape 3, tablet landscape 4.
        val portrait = AppVersionUtils.isPortrait(this)
        val colCount = (if (portrait) 2 else 3) + (if (AppVersionUtils.isTablet(this)) 1 else 0)
        // The cell width is the screen width minus the list's horizontal padding, split evenly.
        // Example: 1080 px with 16 px padding on each side and 2 columns gives (1080 - 32) / 2 =
        // 524 px, and integer division drops any remainder.
        itemWidth = (resources.displayMetrics.widthPixels - recyclerView.paddingLeft - recyclerView.paddingRight) / colCount
        recyclerView.layoutManager = GridLayoutManager(this, colCount, GridLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        val filterView = findViewById<FilterView>(R.id.filter_view)
        // The filter shows only when the "flt" extra is true; otherwise the list shows the
        // bookmarks for the initial magazine, or for none.
        if (intent.getBooleanExtra("flt", false)) {
            // Bookmarks are filtered by magazine only.
            filterView.bind(null, filterItems)
            filterView.setYearFilterVisible(false)
            filterView.setMonthFilterVisible(false)
            // A magazine passed in the intent fixes the filter, which can be changed only when
            // none was given.
            filterView.setMagazineFilterEnabled(magazine == null)
            magazine?.let { filterView.selectMagazine(it) }
            filterView.listener = this
        } else {
            filterView.visibility = View.GONE
        }
        // The first load, which also runs when the filter is hidden.
        onFilterChanged(magazine, null, null)
    }

    override fun onDestroy() {
        // Cancels any running filter job before the views go away.
        scope.cancel()
        super.onDestroy()
    }
}
