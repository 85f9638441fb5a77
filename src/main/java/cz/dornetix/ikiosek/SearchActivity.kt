/*
 * Activity that searches as the user types. Each query change cancels the previous search job and
 * launches runSearchQuery on the main-thread scope, and an empty query clears the list. The
 * adapter flattens section titles, magazines and issues into one row list with three view types.
 * showAll hands the ids of all found issues to the issue list screen. The scope is cancelled in
 * onDestroy.
 */
package cz.dornetix.ikiosek

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.ImageLoader
import app.holder.HeaderViewHolder
import app.holder.ImageLoadCallback
import app.holder.IssueSearchViewHolder
import app.holder.MagazineSearchViewHolder
import app.issues.runSearchQuery
import app.library.LibraryItem
import app.library.Magazine
import cz.dornetix.ikiosek.IssueListActivity.Companion.ListMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Searches magazines and issues as the query is typed. A magazine opens its issue list, an issue
 * opens in the reader (or is downloaded), and the issues header opens all found issues in the list.
 */
class SearchActivity : BaseActivity() {
    val library = App.library()
    val adapter = SearchAdapter()
    val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Only the latest search runs, because each query change cancels the one before.
     */
    private var searchJob: Job? = null
    /**
     * The trimmed query, which showAll passes on together with the ids.
     */
    private var query = ""

    inner class SearchAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * All found issues, including those beyond the ten shown, so showAll can pass every id.
         */
        var items = ArrayList<LibraryItem>()
        /** Section titles (String), magazines and issues in display order. */
        private var rows = ArrayList<Any>()

        /**
         * Shows the found magazines and issues; unless showAll, only the first 10 issues, the rest
         * through the issues header.
         */
        fun updateItems(showAll: Boolean, magazines: ArrayList<Magazine>, items: ArrayList<LibraryItem>) {
            this.items = items
            // The rows are rebuilt from scratch on each update.
            rows = ArrayList()
            // A section and its title appear only when the section has results. Example: 0
            // magazines and 25 issues give 1 title + 10 issues = 11 rows.
            if (magazines.size > 0) {
                rows.add(getString(R.string.magazines))
                rows.addAll(magazines)
            }
            if (items.size > 0) {
                rows.add(getString(R.string.all_issues))
                // take(10) keeps at most ten issues and keeps all of them when there are fewer.
                rows.addAll(if (showAll) items else items.take(10))
            }
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = rows.size

        /**
         * The type follows the row's class: 0 for a section title, 1 for a magazine, and 2 for
         * anything else, which is an issue.
         */
        override fun getItemViewType(position: Int): Int = when (rows[position]) {
            is String -> 0
            is Magazine -> 1
            else -> 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                0 -> HeaderViewHolder.create(inflater, parent)
                1 -> MagazineSearchViewHolder.create(inflater, parent)
                else -> IssueSearchViewHolder(inflater.inflate(R.layout.cell_issue_search, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            if (holder is HeaderViewHolder) {
                holder.titleView.text = row as String
                holder.itemView.setOnClickListener { showAll() }
                // Only the issues header leads on.
                holder.setMoreVisible(rows.getOrNull(position + 1) is LibraryItem)
            } else if (holder is MagazineSearchViewHolder) {
                val magazine = row as Magazine
                holder.bind(magazine)
                holder.itemView.setOnClickListener {
                    // Opens the issue list in MAGAZINE mode, passing the magazine and its name.
                    IssueListActivity.start(this@SearchActivity, magazine.name, true, ListMode.MAGAZINE, magazine)
                }
            } else if (holder is IssueSearchViewHolder) {
                val issue = row as LibraryItem
                holder.issueItem = issue
                holder.titleView.text = issue.title
                holder.subTitleView.text = issue.subtitle
                // Marks the issues that are downloaded.
                holder.indicatorView.visibility = if (issue.isDownloaded) View.VISIBLE else View.GONE
                // An unknown cover shape is taken from the loaded image by ImageLoadCallback.
                val ratio = issue.coverHeight.toFloat() / issue.coverWidth
                // The ratio is height over width, and a 0 by 0 cover gives NaN, which leaves the
                // aspect ratio unset. Example: 1400 by 1000 gives 1.4.
                if (!ratio.isNaN()) holder.setAspectRatio(ratio)
                ImageLoader.Request(issue.imageUrl).apply {
                    // The requested size is the cell width by the cell width times the ratio, with
                    // 1.4 used when the ratio is unknown. Example: a 300 px cell with ratio 1.4
                    // requests 300 by 420.
                    resize(holder.cellWidth.toInt(), (holder.cellWidth * (if (ratio.isNaN()) 1.4f else ratio)).toInt())
                    listener(ImageLoadCallback(ratio, holder))
                    into(holder.coverImage)
                }
                holder.itemView.setOnClickListener {
                    // A downloaded issue opens in the reader, and any other issue goes to the
                    // download manager along with this activity.
                    if (issue.isDownloaded) IssueActivity.openIssue(this@SearchActivity, issue, null)
                    else App.downloadManager().requestDownload(issue, this@SearchActivity)
                }
            }
        }
    }

    /**
     * Opens all found issues in the issue list. start() would pass no ids, so the ids go through
     * startIssueList.
     */
    fun showAll() {
        // The ids of every found issue, not only the ten shown.
        val ids = ArrayList(adapter.items.map { it.id })
        IssueListActivity.startIssueList(this, ids, query, true, ListMode.SEARCH, null)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up acts as back.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(false)
        }
        // The shared activity_list layout is reused; its title and filter are hidden because the
        // search view takes their place.
        findViewById<TextView>(R.id.title).visibility = View.GONE
        findViewById<View>(R.id.filter_view).visibility = View.GONE

        // Built in code and added to the toolbar. It is not iconified, so the field is open for
        // typing at once.
        val searchView = SearchView(this)
        searchView.setIconifiedByDefault(false)
        toolbar.addView(searchView)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves a submit to the default handling, since results already
            // follow each change.
            override fun onQueryTextSubmit(text: String): Boolean = false

            override fun onQueryTextChange(text: String): Boolean {
                // Trimmed, so a query of spaces alone counts as empty.
                query = text.trim()
                // Cancelled before either branch, so an earlier search is also stopped when the
                // query is cleared.
                searchJob?.cancel()
                if (query.isEmpty()) {
                    // An empty query shows no rows and empties items, so showAll would pass no
                    // ids.
                    adapter.updateItems(false, ArrayList(), ArrayList())
                } else {
                    // The new job replaces the reference, so the next change can cancel it.
                    searchJob = scope.launch { runSearchQuery(this@SearchActivity, query) }
                }
                // Returning true marks the change as handled.
                return true
            }
        })

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    override fun onDestroy() {
        // Stops any search still running before the views go away.
        scope.cancel()
        super.onDestroy()
    }
}
