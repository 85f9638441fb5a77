/*
 * Shows library issues as a grid of cells and keeps their download state current while the screen
 * is open. onCreate reads the list mode, title, filter flag and magazine from the intent extras
 * written by startIssueList, picks the starting item set and the magazines offered by the filter,
 * then loads the shown issues through loadIssues on a background dispatcher and hands them to
 * IssueAdapter on the main thread. Filter changes run the same load again, and each new load
 * cancels the one still running. The activity registers itself as the download listener in
 * onResume and drops that registration in onDestroy, so the download callbacks only touch cells of
 * the list on screen.
 */
package cz.dornetix.ikiosek

import app.issues.DialogActionClickListener
import app.issues.filterIssues
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.firebase.analytics.FirebaseAnalytics
import app.analytics.Analytics
import app.analytics.UiUtils
import app.analytics.DownloadManager
import cz.dornetix.ikiosek.ui.FilterView
import app.holder.IssueViewHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.library.LibraryItem
import app.library.Magazine
import app.data.AppVersionUtils

class IssueListActivity : BaseActivity(), FilterView.FilterListener, DownloadManager.DownloadListener {
    /**
     * Assigned in every branch of the list-mode choice in onCreate and passed to filterView.bind,
     * so it must be set before the filter view is bound.
     */
    lateinit var allItems: ArrayList<LibraryItem>
    lateinit var recyclerView: RecyclerView
    lateinit var filterView: FilterView
    /**
     * Cell width in pixels, set by updateGridLayout; each holder receives the value current when
     * onCreateViewHolder builds it.
     */
    private var itemWidth: Int = 0
    val repository = App.library()
    val adapter = IssueAdapter()
    /**
     * Runs on the main thread so results can go straight into the adapter; onDestroy cancels it,
     * which also stops a load still in progress.
     */
    val scope = CoroutineScope(Dispatchers.Main)
    private var filterJob: Job? = null

    /**
     * The filtering runs on Dispatchers.Default, and the caller resumes on the main dispatcher
     * with the resulting list.
     */
    private suspend fun loadIssues(magazine: Magazine?, year: Int?, month: Int?): ArrayList<LibraryItem> = withContext(Dispatchers.Default) {
        filterIssues(magazine, year, month, this@IssueListActivity)
    }

    inner class IssueAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        var items = ArrayList<LibraryItem>()
        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as? IssueViewHolder)?.setIssue(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.cell_issue_v, parent, false)
            val holder = IssueViewHolder(view, 2, itemWidth)
            holder.selector.setOnClickListener(
                    DialogActionClickListener(holder,this@IssueListActivity,
                            0))
            return holder
        }

        /**
         * indexOf finds the cell by equals; an item that is not in the current list gives -1 and
         * is ignored. A match rebinds the whole cell.
         */
        fun refreshItem(libraryItem: LibraryItem) {
            val index = items.indexOf(libraryItem)
            if (index >= 0) this@IssueListActivity.adapter.notifyItemChanged(index)
        }

    }

    private fun updateGridLayout() {
        val tablet = AppVersionUtils.isTablet(this)
        val portrait = AppVersionUtils.isPortrait(this)
        // Portrait gives 3 columns on a tablet and 2 on a phone; landscape gives 4 on a tablet and
        // 3 on a phone.
        val colCount = if (portrait) (if (tablet) 3 else 2) else (if (tablet) 4 else 3)
        val metrics = resources.displayMetrics
        val widthPx = metrics.widthPixels
        val margins = recyclerView.paddingLeft + recyclerView.paddingRight
        // Integer division drops the remainder: a 1080 px
        // width with 16+16 px padding and 3 columns gives (1080-32)/3 = 349 px per cell.
        val colWidth = ( widthPx - margins) / colCount
        // The current scroll position is kept so that a new layout manager can return to the same
        // item.
        var firstVisiblePos = 0
        (recyclerView.layoutManager as? GridLayoutManager)?.let {
            firstVisiblePos = it.findFirstCompletelyVisibleItemPosition()
            // When no cell is fully visible, the first partly visible one is used instead.
            if (firstVisiblePos == RecyclerView.NO_POSITION) firstVisiblePos = it.findFirstVisibleItemPosition()
        }
        itemWidth = colWidth
        // The new manager replaces the old one, which discards its scroll state; scrollToPosition
        // then restores the saved item.
        recyclerView.layoutManager = GridLayoutManager(this, colCount, GridLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        recyclerView.scrollToPosition(firstVisiblePos)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onTaskFinished(task: DownloadManager.DownloadTask) {
        adapter.refreshItem(task.item)
        val error = task.error
        // Errors marked silent only refresh the cell and show no message.
        if (error != null && !error.isSilent()) {
            App.downloadManager().showError(error, this)
        }
    }

    override fun onTaskRemoved(task: DownloadManager.DownloadTask) {
        adapter.refreshItem(task.item)
    }

    override fun onTaskStarted(task: DownloadManager.DownloadTask) {
        adapter.refreshItem(task.item)
    }

    /**
     * Progress updates skip a full rebind: only a holder already bound on screen gets its progress
     * bar set, and items scrolled out of view are skipped. The value is read from the holder's own
     * issue.
     */
    override fun onTaskChanged(task: DownloadManager.DownloadTask) {
        val index = adapter.items.indexOf(task.item)
        if (index >= 0) {
            val holder = recyclerView.findViewHolderForAdapterPosition(index) as? IssueViewHolder
            holder?.issue?.let { holder.circleProgressBar.setProgress(it.progress) }
        }
    }

    override fun onFilterChanged(magazine: Magazine?, year: Int?, month: Int?) {
        // A newer choice cancels the load still running, so an older result cannot overwrite it.
        filterJob?.cancel()
        filterJob = scope.launch {
            val items = loadIssues(magazine, year, month)
            // The filtered list replaces the adapter's list whole, so every cell is redrawn.
            adapter.items = items
            adapter.notifyDataSetChanged()
        }
    }

    // handle rotation to adjust column count
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateGridLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(false)
        }

        // These keys match the extras put by startIssueList; a missing mode falls back to ALL and
        // a missing filter flag to hidden.
        val listMode = intent.getIntExtra("mde", ListMode.ALL)
        val title = intent.getStringExtra("ttl")

        val filterVisible = intent.getBooleanExtra("flt", false)
        val magazine = intent.getParcelableExtra<Magazine>("mgz")

        // magazines offered by the filter
        val filterItems: ArrayList<Magazine>
        // Recently opened items: the filter offers each of their magazines once, compared by
        // sameIdAs, then sorted.
        if (listMode == ListMode.LAST) {
            allItems = repository.pendingItems
            filterItems = ArrayList()
            // if Magazine is not in the list, use it,
            for (item in allItems) {
                if (filterItems.none { it.sameIdAs(item.magazine) })  filterItems.add(item.magazine)
            }
            filterItems.sort()
        } else if (listMode == ListMode.SEARCH) {
            // An id with no matching item is skipped. start() passes an empty list, not null, so a
            // SEARCH launched through start() shows no items.
            val foundId = intent.getStringArrayListExtra("iid")
            if (foundId != null) {
                allItems = ArrayList()
                for (id in foundId) {
                    repository.findItem(id)?.let {allItems.add(it)}
                }
                filterItems = ArrayList()
                for (item in allItems) {
                    if (filterItems.none { it.sameIdAs(item.magazine) })  filterItems.add(item.magazine)
                }
                filterItems.sort()
            } else {
                allItems = repository.items
                filterItems = repository.magazineRefs
            }
        } else if (listMode == ListMode.MAGAZINE && magazine != null) {
            allItems = ArrayList()
            for (item in repository.items) {
                if (item.magazine.sameIdAs(magazine)) allItems.add(item)
            }
            filterItems = ArrayList()
            filterItems.add(magazine)
        } else {
            allItems = repository.items
            filterItems = repository.magazineRefs
        }


        val textViewTitle = findViewById<TextView>(R.id.title)
        textViewTitle.text = title

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // The column width has to be known before the adapter creates any holder.
        updateGridLayout()

        filterView = findViewById<FilterView>(R.id.filter_view)
        if (filterVisible) {
            filterView.bind(allItems, filterItems)
            filterView.setMagazineFilterEnabled(magazine == null)
            magazine?.let { filterView.selectMagazine(it) }
            filterView.listener = this
        } else {
            filterView.setVisibility(View.GONE)
        }

        // The first load has no year or month. It is stored in filterJob so that an early filter
        // change cancels it.
        filterJob = scope.launch {
            val items = loadIssues(magazine, null, null)
            adapter.items = items
            adapter.notifyDataSetChanged()
        }

        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, Screen.ISSUE_LIST.name)
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getLocalClassName())
        FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }

    override fun onDestroy() {
        scope.cancel()
        // A closed list no longer takes download events; the screen resumed next sets its own.
        if (App.downloadManager().listener?.get() === this) App.downloadManager().setListener(null)
        super.onDestroy()
    }


    override fun onResume() {
        super.onResume()
        // The list is redrawn on return to pick up download state that changed while another
        // screen held the listener.
        App.downloadManager().setListener(this)
        adapter.notifyDataSetChanged()
    }

    companion object {
        /**
         * Opens the list with an empty id list, so the SEARCH extra is never null.
         */
        fun start(activity: Activity, title: String? = null, isFiltered: Boolean = false, mode: Int = ListMode.ALL, magazine: Magazine? = null) {
            startIssueList(activity, ArrayList(), title, isFiltered, mode, magazine)
        }

        fun startIssueList(activity: Activity, itemIds: ArrayList<String>, title: String?, isFiltered: Boolean,
                           mode: Int,
                           magazine: Magazine?) {
            // A finishing activity starts no new screen.
            if (activity.isFinishing) return
            // Launches closer than 500 ms to the last recorded click are dropped.
            // UiUtils.lastShownTime is shared with other callers.
            if (System.currentTimeMillis() - UiUtils.lastShownTime > 500) {
                UiUtils.lastShownTime = System.currentTimeMillis()
                val intent = Intent(activity, IssueListActivity::class.java)
                intent.putExtra("ttl", title)
                intent.putExtra("flt", isFiltered)
                intent.putExtra("mgz", magazine)
                intent.putExtra("mde", mode)
                intent.putStringArrayListExtra("iid", itemIds)

                val params = Bundle()
                // An unknown mode logs a null list_type.
                val listType = when (mode) {
                    ListMode.LAST -> "last_opened"
                    ListMode.ALL -> "all"
                    ListMode.SEARCH -> "search"
                    ListMode.MAGAZINE -> "magazine"
                    else -> null
                }
                params.putString("list_type", listType)
                magazine?.let { params.putString("issue_title", it.name) }

                FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("library_list_open", params)
                activity.startActivity(intent)
            }
        }

        /**
         * Integer codes passed in the "mde" extra and compared in onCreate.
         */
        object ListMode {
            const val ALL = 0
            const val LAST = 1
            const val SEARCH = 2
            const val MAGAZINE = 3
        }
    }

}
