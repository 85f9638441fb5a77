/*
 * Shows a grid of page thumbnails for the library issue whose id arrives in the "iss" intent
 * extra, with the current page marked and scrolled into view. onCreate looks the issue up and
 * copies its page index, page count and cover size into fields, which the inner ThumbsAdapter then
 * reads directly. onInsetsChanged pads the toolbar and grid to the safe area and rebuilds the
 * grid, because the column width depends on that padding. finish logs a close event only when an
 * issue was found. onConfigurationChanged and onCreate apply the same rule for hiding the
 * navigation bar.
 */
package cz.dornetix.ikiosek

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics

import app.analytics.Analytics
import app.data.AppVersionUtils
import app.holder.ThumbViewHolder
import issues.ThumbClickListener
import app.library.LibraryItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

class ThumbsActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var toolBar: Toolbar

    /**
     * Its item count comes from pageCount, which stays 0 until onCreate finds the issue, so an
     * empty adapter never creates or binds a holder.
     */
    private val adapter: ThumbsAdapter = ThumbsAdapter()

    /**
     * Set only when the issue is found; finish checks isInitialized, and the adapter reads it only
     * while pageCount is above 0.
     */
    private lateinit var issue: LibraryItem

    /**
     * Column width in pixels, recomputed whenever the grid is rebuilt and read each time a holder
     * is created.
     */
    private var itemWidth = 0
    private var pageCount = 0
    private var pageIndex = 0
    private lateinit var thumbSize: Size

    /**
     * Passed to every bound holder's setPage; cancelling it in onDestroy stops whatever the
     * holders launched in it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The close transition is set after super.finish so it applies to this activity's exit.
     */
    override fun finish() {
        super.finish()

        if (::issue.isInitialized) {
            // Firebase analytics.
            val bundle = Bundle()
            bundle.putString("issue_id", issue.id)
            bundle.putString("issue_title", issue.title)
            bundle.putString("issue_subtitle", issue.subtitle)
            FirebaseAnalytics.getInstance(Analytics.applicationContext)
                .logEvent("consume_listClose", bundle)
        }
        overridePendingTransition(R.anim.slide_up_shrink, R.anim.slide_down)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // In multi-window mode on Android N and above the system UI flags are left unchanged.
        if (SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode) {
            return
        }
        // Only a tablet in landscape hides the navigation bar, and immersive sticky mode lets a
        // swipe show it for a moment; every other shape restores visible system UI.
        if (AppVersionUtils.isTablet(this) && AppVersionUtils.isLandscape(this)) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        animateIn = false
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        setContentView(R.layout.activity_thumbs)

        recyclerView = findViewById(R.id.recycler_view)
        toolBar = findViewById(R.id.toolbar)

        setSupportActionBar(toolBar)
        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_close)
        }
        if (SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode) {
            // no-op
        } else if (AppVersionUtils.isTablet(this) && AppVersionUtils.isLandscape(this)) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
        setupInsets(findViewById(R.id.activity_thumbs))

        // If no cached item matches, the toolbar titles and grid are not set up here and only the
        // screen view is logged.
        val issueId = intent.getStringExtra("iss")
        val dataManager = App.instance().dataManager
        val item = dataManager.libraryCache.findItem(issueId)
        if (item != null) {
            issue = item
            // Missing page info gives 0 pages and a 0 by 0 thumb size.
            pageIndex = item.info?.pageIndex ?: 0
            pageCount = item.info?.pageCount ?: 0
            thumbSize = Size(issue.info?.coverWidth ?: 0, issue.info?.coverHeight ?: 0)

            val title = toolBar.findViewById<TextView>(R.id.title)
            title.text = issue.title
            val subTitle = toolBar.findViewById<TextView>(R.id.subTitle)
            subTitle.text = issue.subtitle

            val columns = if (AppVersionUtils.isTablet(this)) {
                4
            } else {
                3
            }

            // Integer division drops the remainder: 1000 px with no padding and 3 columns gives
            // 333 px per column.
            val length = resources.displayMetrics.widthPixels - recyclerView.paddingLeft -
                recyclerView.paddingRight
            itemWidth = length / columns
            recyclerView.layoutManager =
                GridLayoutManager(this, columns, GridLayoutManager.VERTICAL, false)
            recyclerView.adapter = adapter
            // Positions are page indexes, so this scrolls the saved page into view.
            recyclerView.scrollToPosition(pageIndex)
        }

        // Firebase analytics.
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, Screen.THUMBS.name)
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, localClassName)
        FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    override fun onInsetsChanged(insets: WindowInsetsCompat) {
        val left = insets.displayCutout?.safeInsetLeft ?: 0
        val right = insets.displayCutout?.safeInsetRight ?: 0
        val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        // The larger cutout inset is used on both sides so the grid stays centred: left 80 and
        // right 0 pad 80 on each side.
        val padding = if (left > right) {
            left
        } else {
            right
        }

        // The toolbar takes the status bar height at its top and the grid takes the navigation bar
        // height at its bottom.
        toolBar.setPadding(padding, top, padding, 0)
        recyclerView.setPadding(padding, 0, padding, bottom)

        val columns = if (AppVersionUtils.isTablet(this)) {
            4
        } else {
            3
        }
        // Uses the padding just set above: 2340 px wide, 80 px each side and 4 columns gives (2340
        // - 160) / 4 = 545 px.
        val length = resources.displayMetrics.widthPixels - recyclerView.paddingLeft -
            recyclerView.paddingRight
        itemWidth = length / columns

        recyclerView.layoutManager =
            GridLayoutManager(this, columns, GridLayoutManager.VERTICAL, false)
        // Runs even when no issue was found; pageCount is then 0, so nothing reads the
        // uninitialised issue or thumbSize.
        recyclerView.adapter = adapter
        // The new layout manager starts at the top, so the current page is scrolled to again.
        recyclerView.scrollToPosition(pageIndex)
    }

    /**
     * Inner class so it can read pageCount, itemWidth, thumbSize, issue, pageIndex and scope
     * straight from the activity.
     */
    inner class ThumbsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = pageCount

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            RecyclerView.ViewHolder {

            val inflater = LayoutInflater.from(parent.context)
            return ThumbViewHolder.create(inflater, parent, itemWidth, thumbSize, 1)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as? ThumbViewHolder)?.let {
                // Each position is a page index within the issue.
                it.setPage(issue, position, scope)
                it.setSelected(position == pageIndex)
                it.setBookmarked(issue.hasPart(position))
                // A new listener holding this position is set on each bind, so a reused view never
                // keeps an old position.
                it.itemView.setOnClickListener(ThumbClickListener(this@ThumbsActivity, position))
            }
        }
    }
}
