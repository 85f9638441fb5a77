/*
 * Shows the home screen as one vertical list of sections: up to ten pending items, the ten latest
 * items by timestamp, a bookmarks strip and the magazines strip, each as a header row followed by
 * a data row. refreshContent rebuilds the whole row list from the shared App.library. It runs from
 * onCreateView, from onResume and from every library state change reported through onStateChanged.
 * Download callbacks only update cells that are on screen. A separate "updating" or "updated"
 * indicator row is kept as the first row. An intent stored in pendingIntent is acted on once,
 * after the library reaches the Initialized or Finished state.
 */
package app.home

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.analytics.Analytics
import app.analytics.DownloadManager
import app.analytics.UiUtils
import app.data.AppVersionUtils
import app.dialogs.DialogUtils
import app.holder.BookmarkListViewHolder
import app.holder.BookmarkViewHolder
import app.holder.EmptyViewHolder
import app.holder.HeaderViewHolder
import app.holder.IssueListViewHolder
import app.holder.IssueViewHolder
import app.holder.MagazineListViewHolder
import app.library.Bookmark
import app.library.Item
import app.library.ItemTimestampComparator
import app.library.Library
import app.library.LibraryItem
import app.library.Magazine
import app.prefs.Prefs
import app.types.TypeResolver
import com.google.firebase.analytics.FirebaseAnalytics
import cz.dornetix.ikiosek.App
import cz.dornetix.ikiosek.IssueActivity
import cz.dornetix.ikiosek.IssueListActivity
import cz.dornetix.ikiosek.IssueListActivity.Companion.ListMode
import cz.dornetix.ikiosek.R
import cz.dornetix.ikiosek.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Home page listing recently read issues, latest issues, bookmarks and magazines.
 */
@SuppressLint("NotifyDataSetChanged")
class HomePageFragment : RecyclerFragment(), IssueListViewHolder.OnIssueClickListener,
    MagazineListViewHolder.OnMagazineClickListener,
    BookmarkListViewHolder.BookmarkClickListener, BookmarkViewHolder.BookmarkActionListener,
    DownloadManager.DownloadListener, Library.LibraryListener {

    /**
     * Made again in onResume and cancelled in onPause and onDestroyView, so a launch from
     * onReloadData runs only while the fragment is resumed.
     */
    var scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    val library = App.library
    /**
     * Read and cleared by handlePendingIntent, which onStateChanged calls on the Initialized and
     * Finished states.
     */
    var pendingIntent: Intent? = null
    /**
     * One adapter instance for the fragment's lifetime; onCreateView attaches it to each new
     * recycler view.
     */
    val adapter = HomeAdapter()

    /**
     * Does nothing while the inherited loading flag is set. refreshContent sets that flag from
     * library.ready, so after the first update has started, later pull-to-refresh calls are
     * ignored.
     */
    override fun onReloadData(type: Analytics.RefreshType) {
        if (loading) return

        val params = Bundle()
        params.putString("type", type.name)
        FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("library_download_request", params)

        swipeRefreshLayout?.isRefreshing = false
        // Pull-to-refresh stays off until refreshContent turns it back on, which happens only when
        // loading is false and the list has rows.
        setRefreshEnabled(false)

        // Magazine data is fetched on the fragment scope and is cancelled with it. The library
        // update below runs on the library's own scope.
        scope.launch {
            App.dataManager.downloadMagazineData()
            library.loadMagazines()
        }
        // ready is set before the update is launched, so a second call cannot start a second
        // update.
        if (!library.ready) {
            library.ready = true
            library.scope = CoroutineScope(Dispatchers.Main + library.job)
            library.scope?.launch {
                library.update(true)
            }
        }
    }

    /**
     * Each row is an Item; its type maps to a RecyclerView view type through TypeResolver.
     * showUpdating and showUpdated record whether the indicator row was last shown, and
     * refreshContent compares against them.
     */
    inner class HomeAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: ArrayList<Item> = ArrayList()
        var showUpdated = false
        var showUpdating = false

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return TypeResolver.viewType(items[position].type)
        }

        /**
         * Strip rows get their contents from the Item payload, or in the bookmarks case from the
         * holder itself. The inner strip adapter is then told its whole data set changed.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val type = getItemViewType(position)

            if (type == TypeResolver.viewType(Item.ListData)) {
                if (holder is IssueListViewHolder) {
                    val payload = item.payload
                    if (payload is ArrayList<*>) {
                        // Unchecked cast: only the outer type is tested, and the elements are
                        // assumed to be LibraryItem because refreshContent builds these payloads.
                        holder.issues = payload as ArrayList<LibraryItem>
                        holder.adapter.notifyDataSetChanged()
                    }
                }
            }
            if (type == TypeResolver.viewType(Item.MagazineData)) {
                if (holder is MagazineListViewHolder) {
                    val payload = item.payload
                    if (payload is ArrayList<*>) {
                        holder.magazines = payload as ArrayList<Magazine>
                        holder.adapter.notifyDataSetChanged()
                    }
                }
            }
            if (type == TypeResolver.viewType(Item.Bookmarks)) {
                if (holder is BookmarkListViewHolder) {
                    holder.refreshBookmarks()
                }
            }
            // The label and spinner follow the library state at bind time, not the state at the
            // time the row was added.
            if (type == TypeResolver.viewType(Item.Loading)) {
                if (holder is EmptyViewHolder) {
                    val labelView = holder.itemView.findViewById<TextView>(R.id.text)
                    val progressBar = holder.itemView.findViewById<ProgressBar>(R.id.progressbar)
                    when (library.state) {
                        Library.LoadState.Partial2,
                        Library.LoadState.Updating -> {
                            labelView.text = holder.itemView.resources.getString(R.string.library_updating_archive)
                            progressBar.visibility = View.VISIBLE
                        }
                        else -> {
                            labelView.text = holder.itemView.resources.getString(R.string.library_updating)
                            progressBar.visibility = View.GONE
                        }
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)

            // Relies on header view types being contiguous from HeaderRecentlyViewed to
            // HeaderMagazines. Any header type in that range that is not matched below gets the
            // continue_reading label.
            if (type >= TypeResolver.viewType(Item.HeaderRecentlyViewed) && type <= TypeResolver.viewType(Item.HeaderMagazines)) {
                val holder = HeaderViewHolder.create(inflater, parent)

                val labelId: Int
                if (type == TypeResolver.viewType(Item.HeaderMagazines)) {
                    labelId = R.string.magazines
                } else if (type == TypeResolver.viewType(Item.HeaderBookmarks)) {
                    labelId = R.string.bookmarks
                } else if (type == TypeResolver.viewType(Item.HeaderRecentIssues)) {
                    labelId = R.string.latest_issues
                } else {
                    labelId = R.string.continue_reading
                }

                holder.titleView.setText(labelId)
                // The click listener receives the view type, so it knows which section header was
                // tapped.
                val clickListener = LibraryMenuClickListener(this@HomePageFragment, type)
                holder.itemView.setOnClickListener(clickListener)
                return holder
            } else if (type == TypeResolver.viewType(Item.ListData)) {
                val view = inflater.inflate(R.layout.cell_item_strip, parent, false)
                val holder = IssueListViewHolder(view)
                holder.issueClickListener = this@HomePageFragment
                return holder
            } else if (type == TypeResolver.viewType(Item.Bookmarks)) {
                val view = inflater.inflate(R.layout.cell_item_strip, parent, false)
                val holder = BookmarkListViewHolder(view)
                holder.clickListener = this@HomePageFragment
                holder.adapterListener = this@HomePageFragment
                return holder
            } else if (type == TypeResolver.viewType(Item.MagazineData)) {
                val view = inflater.inflate(R.layout.cell_item_strip, parent, false)
                val holder = MagazineListViewHolder(view)
                holder.listener = this@HomePageFragment
                return holder
            } else if (type == TypeResolver.viewType(Item.Loading)) {
                val view = inflater.inflate(R.layout.cell_updating, parent, false)
                return EmptyViewHolder(view)
            } else if (type == TypeResolver.viewType(Item.Updated)) {
                // The text is fixed when the holder is created, and binding does not update it.
                // The stored long read below is formatted as a timestamp and placed into the
                // library_updated string.
                val view = inflater.inflate(R.layout.cell_updated, parent, false) as TextView

                val prefs = this@HomePageFragment.requireContext().getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
                val lastRefresh = prefs.getLong("6", 0L)
                val updateInfo = UiUtils.formatTimestamp(lastRefresh, this@HomePageFragment.requireContext())
                val text = this@HomePageFragment.getString(R.string.library_updated, updateInfo)

                view.text = text
                return EmptyViewHolder(view)
            } else {
                // Fallback for unknown types. The parent itself is wrapped as the item view.
                return EmptyViewHolder(parent)
            }
        }

        /**
         * Scans from the end. A bookmarks header with no library bookmarks is removed together
         * with the row after it, which refreshContent always adds as the Bookmarks row. Example:
         * with the header at 4 and the strip at 5, both removals happen at index 4. If bookmarks
         * remain, the visible strip is refreshed instead.
         */
        fun removeEmptySections() {
            var size = items.size - 1
            while (size >= 0) {
                if (items[size].type == Item.HeaderBookmarks && library.bookmarks.size == 0) {
                    items.removeAt(size)
                    notifyItemRemoved(size)
                    items.removeAt(size)
                    notifyItemRemoved(size)
                    break
                }
                if (items[size].type == Item.Bookmarks && library.bookmarks.size > 0) {
                    // Returns null when the row is off screen; that row picks up the change on its
                    // next bind.
                    val holder = recyclerView.findViewHolderForAdapterPosition(size)
                    if (holder is BookmarkListViewHolder) {
                        holder.refreshBookmarks()
                        break
                    }
                }
                size--
            }
        }

        /**
         * Only issue strips that are currently laid out are updated. Within each strip, only the
         * cell for this issue is rebound, and the lookup is by list equality. An issue shown in
         * both the pending and latest strips is updated in both.
         */
        fun updateItemProgress(issue: LibraryItem) {
            for (i in items.indices) {
                if (items[i].type == Item.ListData) {
                    val holder = recyclerView.findViewHolderForAdapterPosition(i)
                    if (holder is IssueListViewHolder) {
                        val issueIdx = holder.issues.indexOf(issue)
                        if (issueIdx >= 0) {
                            holder.adapter.notifyItemChanged(issueIdx)
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters: the adapter is set before refreshContent fills it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        recyclerView.adapter = adapter

        // Creating a WebView may replace the resources' configuration,
        // so the previous configuration is restored afterwards.
        val context = inflater.context
        val config = Configuration(context.resources.configuration)
        try {
            WebView(context).destroy()
        } catch (e: Exception) {
        }
        context.resources.updateConfiguration(config, null)

        // When a library update has already started, pull-to-refresh starts out disabled.
        if (library.ready) {
           setRefreshEnabled(false)
        }

        val animator = recyclerView.itemAnimator as SimpleItemAnimator
        // With change animations off, notifyItemChanged rebinds a row in place. This includes the
        // indicator swap at row 0 and issue progress updates.
        animator.supportsChangeAnimations = false
        // Fills the list from whatever the library already holds, before any state callback
        // arrives.
        refreshContent()
        return view
    }

    override fun onPause() {
        // Cancels any magazine download that onReloadData started; onResume makes a new scope.
        scope.cancel()
        super.onPause()
    }

    /**
     * Cancels the scope as well in case the view is torn down without a matching onPause.
     */
    override fun onDestroyView() {
        scope.cancel()
        super.onDestroyView()
    }

    override fun onResume() {
        // Replaces the scope that onPause cancelled. This happens before onReloadData below can
        // launch on it.
        scope = CoroutineScope(Dispatchers.Main)
        super.onResume()
        // Registers the fragment for download task callbacks.
        App.downloadManager.setListener(this)

        val shouldAutoRefresh = Prefs.isLoggedIn(requireContext())
        // An automatic reload happens only for a logged-in user whose library has not loaded yet.
        // Otherwise the list is just rebuilt.
        if (shouldAutoRefresh && !library.loaded) {
            onReloadData(Analytics.RefreshType.auto)
        } else {
            refreshContent()
        }

        // Runs after the rebuild to drop a bookmarks section whose bookmarks are gone.
        adapter.removeEmptySections()

        val activity = this.activity
        val params = Bundle()
        params.putString("screen_name", Screen.HOME.name)
        params.putString("screen_class", activity?.localClassName)
        FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("screen_view", params)
    }

    override fun onIssueClick(issue: LibraryItem, viewHolder: IssueViewHolder) {
        // A downloaded issue opens directly. Tapping a downloading one cancels its running download if there is
        // one; any other issue requests a download.
        if (issue.isDownloaded) {
            // The null third argument means no page is given, unlike the bookmark path, which
            // passes bookmark.page.
            IssueActivity.start(requireActivity(), issue, null)
        } else if (issue.isDownloading) {
            val task = App.downloadManager.findTask(issue)
            task?.cancel()
        } else {
            App.downloadManager.requestDownload(issue, requireActivity())
        }
    }

    override fun onMagazineClick(magazine: Magazine) {
        IssueListActivity.start(requireActivity(), magazine.name, true, ListMode.MAGAZINE, magazine)
    }

    override fun onBookmarkClick(bookmark: Bookmark) {
        val item = library.findItem(bookmark.id)
        // The bookmark opens only when its item is still in the library and is downloaded.
        if (item != null && item.isDownloaded) {
            IssueActivity.start(requireActivity(), item, bookmark.page)
        }
    }

    /**
     * Drops the bookmarks section if this was the last bookmark, or refreshes the strip otherwise.
     */
    override fun onBookmarkRemoved(bookmark: Bookmark) {
        adapter.removeEmptySections()
    }

    /**
     * Refreshes the issue cell whether or not the task failed. A non-null error whose isOk() is
     * false is shown against the current activity.
     */
    override fun onTaskFinished(task: DownloadManager.DownloadTask) {
        adapter.updateItemProgress(task.item)

        val error = task.error
        if (error != null && !error.isOk()) {
            App.downloadManager.showError(error, activity)
        }
    }

    /**
     * Refreshes the cell and re-checks the bookmarks section, since removeEmptySections tests
     * library.bookmarks.
     */
    override fun onTaskRemoved(task: DownloadManager.DownloadTask) {
        adapter.updateItemProgress(task.item)
        adapter.removeEmptySections()
    }

    override fun onStateChanged(library: Library, state: Library.LoadState) {
        if (state == Library.LoadState.Initialized) {
            setLoadingState(false)
            refreshContent()
            handlePendingIntent()
        } else if (state == Library.LoadState.Finished) {
            val prefs = requireContext().getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
            // Updates lastRefreshTime from the same stored long that the updated row displays.
            lastRefreshTime = prefs.getLong("6", 0L)
            refreshContent()
            handlePendingIntent()
        } else {
            refreshContent()
        }
    }

    /**
     * Rebuilds every row, then adjusts the indicator row in place so it can be inserted, removed
     * or swapped with an animation. The first two rows come from the adapter's previous indicator
     * flags. The flags are then recomputed from the current state and compared with the old ones.
     */
    fun refreshContent() {
        val state = library.state
        val loaded = library.loaded
        var showUpdating = library.ready
        // A state counts as loading when its ordinal in LoadState is 1 or 2.
        val loading = state.ordinal >= 1 && state.ordinal < 3

        this@HomePageFragment.loading = showUpdating
        // The loading view stays up until the library is loaded, unless an update is running but
        // the state is outside that ordinal range.
        setLoadingState(!loaded && (!showUpdating || loading))

        val app = App.application
        val items = ArrayList<Item>()

        if (adapter.showUpdating) {
            items.add(Item(Item.Loading))
        }
        if (adapter.showUpdated) {
            items.add(Item(Item.Updated))
        }

        val pending = library.pendingItems
        // At most ten entries, taken in library order. For example, 14 pending items give 10, and
        // 3 give 3.
        val limit = if (pending.size < 10) pending.size else 10
        val recentsList = ArrayList<LibraryItem>()
        for (i in 0 until limit) {
            recentsList.add(pending[i])
        }

        if (recentsList.size > 0) {
            val label = app.getString(R.string.continue_reading)
            items.add(Item(Item.HeaderRecentlyViewed, label))
            items.add(Item(Item.ListData, recentsList))
        }

        val list = library.items
        // Lists of zero or one entry are only copied. Longer lists are ordered by
        // ItemTimestampComparator before the first ten are taken.
        val sorted = if (list.size <= 1) list.toList() else list.sortedWith(ItemTimestampComparator())
        val latestLimit = if (sorted.size < 10) sorted.size else 10
        val latestIssues = ArrayList<LibraryItem>()
        for (i in 0 until latestLimit) {
            latestIssues.add(sorted[i])
        }

        if (latestIssues.size > 0) {
            val label = app.getString(R.string.latest_issues)
            items.add(Item(Item.HeaderRecentIssues, label))
            items.add(Item(Item.ListData, latestIssues))
        }

        // Every section adds a header row followed directly by its data row, and only when it has
        // content. removeEmptySections depends on this pairing.
        val bookmarks = library.takeBookmarks()
        if (bookmarks.size > 0) {
            val label = app.getString(R.string.bookmarks)
            items.add(Item(Item.HeaderBookmarks, label))
            items.add(Item(Item.Bookmarks))
        }
        if (library.magazineRefs.size > 0) {
            val label = app.getString(R.string.magazines)
            items.add(Item(Item.HeaderMagazines, label))
            items.add(Item(Item.MagazineData, library.magazineRefs))
        }

        adapter.items = items
        adapter.notifyDataSetChanged()
        if (!this@HomePageFragment.loading) {
            setRefreshEnabled(items.size > 0)
        }
        // The empty message appears only when the library has loaded and holds no items, and not
        // while the empty view shows its own loading state.
        if (items.size == 0) {
            if (!emptyLoading) {
                if (library.loaded && library.itemCount() == 0) {
                    showError(-1)
                    setEmptyImageResource(R.drawable.ic_issue)
                    val activity = this.activity
                    activity?.let {
                        showEmptyMessage(activity.getString(R.string.error_library_empty))
                    }
                }
            }
        }

        var showUpdated = false
        var updateIndicators = true
        // A finished update drops the updating row.
        if (state == Library.LoadState.Finished) {
            showUpdating = false
        }
        if (state == Library.LoadState.Error) {
            // When loaded data exists, the updating row is replaced by the updated row. With no
            // data, the list is cleared and an error is shown instead; showError gets the load
            // result code, or -2 when there is no result.
            if (library.loaded) {
                showUpdating = false
                showUpdated = true
            } else {
                adapter.items = ArrayList()
                adapter.notifyDataSetChanged()
                setRefreshEnabled(false)

                val result = library.loadResult
                showError(result?.code ?: -2)
                val activity = this.activity
                activity?.let {
                    showEmptyMessage(activity.getString(R.string.error_library_no_data))
                }
                showUpdating = false
                updateIndicators = false
            }
        }

        // The updating/updated cells are kept at the top of the list
        if (updateIndicators) {
            // first is read once, and both checks below compare against it.
            val first = if (adapter.items.size > 0) adapter.items.first() else null
            if (adapter.showUpdating != showUpdating) {
                adapter.showUpdating = showUpdating
                if (showUpdating) {
                    // On an empty list the flag still changes but no row is added. The next
                    // rebuild puts the row at the top from the flag.
                    if (first != null && first.type != Item.Loading) {
                        adapter.items.add(0, Item(Item.Loading))
                        // Replacing an updated row with the updating row counts as a change at
                        // position 0, not as an insert.
                        if (first.type == Item.Updated) {
                            adapter.items.remove(first)
                            adapter.notifyItemChanged(0)
                        } else {
                            adapter.notifyItemInserted(0)
                        }
                    }
                } else {
                    if (first != null && first.type == Item.Loading) {
                        adapter.items.remove(first)
                        adapter.notifyItemRemoved(0)
                    }
                }
            }
            if (adapter.showUpdated != showUpdated) {
                adapter.showUpdated = showUpdated
                if (showUpdated) {
                    if (first != null && first.type != Item.Updated) {
                        adapter.items.add(0, Item(Item.Updated))
                        // Same swap in the other direction: the updating row turns into the
                        // updated row at position 0.
                        if (first.type == Item.Loading) {
                            adapter.items.remove(first)
                            adapter.notifyItemChanged(0)
                        } else {
                            adapter.notifyItemInserted(0)
                        }
                    }
                } else {
                    if (first != null && first.type == Item.Updated) {
                        adapter.items.remove(first)
                        adapter.notifyItemRemoved(0)
                    }
                }
            }
        }
    }

    /**
     * Redraws the cell so it reflects the started download.
     */
    override fun onTaskStarted(task: DownloadManager.DownloadTask) {
        adapter.updateItemProgress(task.item)
    }

    /**
     * Sets the progress directly on the issue cell if it is on screen, without rebinding it. It
     * uses the holder's current issue rather than the task's item, and does nothing when that
     * issue is null.
     */
    override fun onTaskChanged(task: DownloadManager.DownloadTask) {
        val issue = task.item
        for (i in adapter.items.indices) {
            if (adapter.items[i].type == Item.ListData) {
                val holder = recyclerView.findViewHolderForAdapterPosition(i)
                if (holder is IssueListViewHolder) {
                    val issueIdx = holder.issues.indexOf(issue)
                    if (issueIdx >= 0) {
                        val v = holder.recyclerView.findViewHolderForAdapterPosition(issueIdx)
                        if (v is IssueViewHolder) {
                            val item = v.issue
                            if (item != null) {
                                v.circleProgressBar.setProgress(item.progress)
                            }
                        }
                    }
                }
            }
        }
    }

    fun handlePendingIntent() {
        val intent = pendingIntent ?: return
        // Cleared before any checks, so each stored intent is handled at most once, even when it
        // has no extras or no matching issue.
        pendingIntent = null

        val bundle = intent.extras ?: return

        val action = bundle.getInt("act", ACTION_NONE)
        // Action 1 opens the issue whose id is in the "iss" extra, with no page. It does nothing
        // if the library has no such item.
        if (action == 1) {
            val id = intent.getStringExtra("iss")
            val issue = App.library.findItem(id) ?: return
            IssueActivity.start(requireActivity(), issue, null)
        } else if (action == 2) {
            val activity = this.activity
            // Needs an attached activity, and AppVersionUtils.isSupported must return true for it.
            if (activity == null || !AppVersionUtils.isSupported(activity)) {
                return
            }

            val errorCode = intent.getIntExtra("mcd", 0)
            var title = intent.getStringExtra("mtt")
            // An empty or missing title falls back to the generic error string.
            if (TextUtils.isEmpty(title)) {
                title = activity.getString(R.string.error)
            }
            val message = intent.getStringExtra("mtx")
            // A dialog is shown only when the "mcd" extra is non-zero. The code is shown in an
            // extra view below the message.
            if (errorCode != 0) {
                val builder = AlertDialog.Builder(activity, R.style.DialogTheme)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)

                val dialogView = LayoutInflater.from(activity).inflate(R.layout.error_label, null)
                val errorTextView = dialogView.findViewById<TextView>(R.id.text)
                errorTextView.text = activity.getString(R.string.error_code_param, errorCode)
                builder.setView(dialogView)

                DialogUtils.show(builder, false)
            }
        }
    }

    companion object {
        /**
         * Default for a missing "act" extra. It matches neither branch, so nothing happens.
         */
        const val ACTION_NONE = 0
    }
}
