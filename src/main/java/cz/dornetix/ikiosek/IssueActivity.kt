/*
 * Shows a downloaded issue as a horizontal page reader with a thumbnail strip below it, using
 * single pages in portrait and two-page spreads in landscape. The companion object opens the
 * reader, and may first offer a re-download. onCreate looks up the issue in the library cache and
 * waits for info.load(). It then converts the stored page index into a pager position and attaches
 * PageAdapter to the ViewPager and ThumbsAdapter to the RecyclerView. Both adapters read the
 * shared fields pageCount, currentPage, isSpread and pendingPage, so these are set before any
 * adapter is attached again, whether on rotation or on return from ThumbsActivity. toPageIndex and
 * toPagerPosition convert between page indexes and pager positions, and analytics events are
 * logged on open, page change, bar toggle and close.
 */
package cz.dornetix.ikiosek

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Size
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.firebase.analytics.FirebaseAnalytics

import app.analytics.Analytics
import app.analytics.UiUtils
import app.issues.HideRecyclerAnimationListener
import app.issues.HideToolbarAnimationListener
import app.issues.IssuePageClickListener
import app.issues.ShowRecyclerAnimationListener
import app.issues.ShowToolbarAnimationListener
import app.issues.addBookmark
import app.issues.removeBookmark

import cz.dornetix.ikiosek.ui.IssuePageView
import cz.dornetix.ui.HackViewPager

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import app.library.LibraryItem
import app.library.LibraryItemInfo
import app.library.ItemProgressComparator

import app.holder.ThumbViewHolder

import app.data.AppVersionUtils
import app.data.ImageLoader
import app.util.SupportUtils

/**
 * Acts as its own page-change listener, so onPageScrolled and onPageSelected receive every swipe
 * of the pager registered in onCreate.
 */
class IssueActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    /**
     * Set only when onCreate finds a downloaded issue with info; methods that can run without that
     * check ::issue.isInitialized.
     */
    lateinit var issue: LibraryItem
    lateinit var itemInfo: LibraryItemInfo
    /**
     * Main-dispatcher scope cancelled in onDestroy; page loading, saves, bookmark changes and
     * thumbnail loads start here.
     */
    val scope = CoroutineScope(Dispatchers.Main)

    private lateinit var rootView: View
    lateinit var viewPager: HackViewPager
    lateinit var recyclerView: RecyclerView
    lateinit var layoutManager: LinearLayoutManager
    lateinit var itemAnimator: SimpleItemAnimator
    lateinit var progressBar: ProgressBar
    lateinit var toolBar: Toolbar

    /**
     * True in landscape; one pager position then shows pages 2p-1 and 2p, while position 0 and an
     * unpaired last page stay single.
     */
    var isSpread = false
    /**
     * Mode in force before the latest configuration change, compared with isSpread to convert
     * currentPage.
     */
    var wasSpread = false
    /**
     * Pager position PageAdapter must build next, or -1 for none; while it is set, other positions
     * get empty placeholder views.
     */
    var pendingPage = -1
    /**
     * Holds a page index until info.load() finishes, and a pager position afterwards.
     */
    var currentPage = 0
    /**
     * Page index shown before the latest selection; it stays -1 until the first onPageSelected,
     * which therefore logs no page view.
     */
    var lastPage = -1
    /**
     * Number of pager positions. In spread mode it is pageCount / 2 + 1, so 10 pages give 6
     * positions: 0, 1-2, 3-4, 5-6, 7-8 and 9, and 11 pages also give 6, ending with 9-10.
     */
    var pageCount = 0
    val thumbsAdapter = ThumbsAdapter()
    val pageAdapter = PageAdapter()

    /**
     * Thumbnail width in pixels, computed once in onCreate and passed to every ThumbViewHolder.
     */
    var thumbWidth = 0
    /**
     * When true, onPageScrolled skips showing and hiding neighbouring pages during a drag.
     */
    var lowPerformance = false

    companion object {

        /**
         * Puts the issue id and origin page into the intent. A null origin page reads back as -1
         * in onCreate, which then uses the saved page index.
         */
        fun start(activity: Activity, issue: LibraryItem, originPage: Int?) {
            val intent = Intent(activity, IssueActivity::class.java)
            intent.putExtra("iss", issue.id)
            intent.putExtra("pge", originPage)

            val info = issue.info
            // Origin page, else saved page, else 0; pageCount falls back to 0 when the issue has
            // no info.
            val page = originPage ?: info?.pageIndex ?: 0
            // Use 1-based indexing for analytics
            val pagePos = page + 1
            val pageMax = info?.pageCount ?: 0
            val bundle = Bundle()
            bundle.putString("issue_id", issue.id)
            bundle.putString("issue_title", issue.title)
            bundle.putString("issue_subtitle", issue.subtitle)
            bundle.putString("issue_page", pagePos.toString())
            bundle.putString("issue_pageCount", pageMax.toString())
            FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("consume_open", bundle)

            activity.startActivity(intent)
        }

        /**
         * Entry point for opening an issue, sharing UiUtils.lastShownTime with other debounced
         * actions.
         */
        fun openIssue(activity: Activity, issue: LibraryItem, originPage: Int?) {

            // Ignore repeated clicks within 500 ms
            if (!activity.isFinishing && System.currentTimeMillis() - UiUtils.lastShownTime > 500L) {

                UiUtils.lastShownTime = System.currentTimeMillis()

                val info = issue.info
                // An issue needs an update when its info was created before its readTime; without
                // info no update is asked for.
                val requiresUpdate = info?.let {
                    it.createdTime < issue.readTime
                } ?: false

                if (requiresUpdate) {

                    val title = activity.getString(R.string.issue_update_title)
                    val text = activity.getString(R.string.issue_update_text)
                    val download = activity.getString(R.string.download)
                    val skip = activity.getString(R.string.not_now)

                    val builder = AlertDialog.Builder(activity, R.style.DialogTheme)
                    builder.setTitle(title)
                    builder.setMessage(text)
                    // Download only requests the download and does not open the reader; Not now
                    // opens the current copy.
                    builder.setPositiveButton(download) { _, _ ->
                        App.downloadManager().requestDownload(issue, activity)
                    }
                    builder.setNegativeButton(skip) { _, _ ->
                        start(activity, issue, originPage)
                    }
                    val dialog = builder.create()
                    // Not cancelable, so the user has to pick one of the two buttons.
                    dialog.setCancelable(false)
                    dialog.show()
                } else {
                    start(activity, issue, originPage)
                }
            }
        }

    }

    /**
     * While true, further add or remove bookmark actions are ignored, so only one bookmark change
     * runs at a time.
     */
    var bookmarkPending = false

    /**
     * AppCompatActivity
     */

    override fun onCreate(savedInstanceState: Bundle?) {

        // Cleared before super.onCreate; the reader then follows the user's rotation setting
        // through SCREEN_ORIENTATION_USER.
        lockOrientation = false

        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        setContentView(R.layout.activity_issue)

        App.dataManager()
        val lowPerformanceDefault = App.instance.lowPerformance
        // Stored preference "b" overrides the app-wide default.
        lowPerformance = getSharedPreferences("ikiosek", Context.MODE_PRIVATE).getBoolean("b", lowPerformanceDefault)
        toolBar = findViewById(R.id.toolbar)
        setSupportActionBar(toolBar)
        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(false)
        }

        // wasSpread starts equal to isSpread, so the first configuration change converts only if
        // the mode really changed.
        isSpread = AppVersionUtils.isLandscape(this)
        wasSpread = isSpread

        // isInMultiWindowMode exists only from API N, and the version test short-circuits before
        // it is read; in multi-window mode the system bars are left alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInMultiWindowMode) {
            // Landscape phones hide the navigation bar, and sticky immersive mode lets a swipe
            // show it briefly.
            if (AppVersionUtils.isLandscape(this) && AppVersionUtils.isPhone(this)) {
                window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }

        val issueId = intent.getStringExtra("iss")
        val issue = App.dataManager().libraryCache.findItem(issueId)
        val info = issue?.info
        // OK or back finishes the activity. issue and itemInfo stay uninitialized, so code that can still
        // run afterwards checks isInitialized.
        if (issue == null || info == null || !issue.isDownloaded) {

            val title = getString(R.string.error_issue_invalid_title)
            val text = getString(R.string.error_issue_invalid_text)
            val ok = getString(android.R.string.ok)
            val builder = AlertDialog.Builder(this, R.style.DialogTheme)
            builder.setTitle(title)
            builder.setMessage(text)
            builder.setPositiveButton(ok) { _, _ -> finish() }
            builder.setOnCancelListener { finish() }
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

        } else {

            this.issue = issue
            this.itemInfo = info

            // Priority is saved instance state, then the intent page, then the saved
            // info.pageIndex when both give a negative value.
            currentPage = intent.getIntExtra("pge", -1)
            if (savedInstanceState != null)
                currentPage = savedInstanceState.getInt("pge", currentPage)
            if (currentPage < 0)
                currentPage = info.pageIndex

            // Thumbnail width: a quarter of the shorter screen side, 60 to 120 dp
            val metrics = resources.displayMetrics
            val width = metrics.widthPixels.toFloat()
            val density = metrics.density
            // Example: a 1080x1920 screen at density 3 gives a shorter side of 360 dp, a quarter
            // of that is 90 dp, and 90 x 480 / 160 gives thumbWidth 270 px. A tablet with an 800
            // dp short side clamps to 120 dp.
            val thumbSizeDp = ((width / density).coerceAtMost(metrics.heightPixels / density).roundToInt() * 0.25f)
                    .coerceAtLeast(60f)
                    .coerceAtMost(120f)
            thumbWidth = (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * thumbSizeDp).toInt()

            toolBar.apply {
                findViewById<TextView>(R.id.title).text = issue.title
                findViewById<TextView>(R.id.subTitle).text = issue.subtitle
            }

            rootView = findViewById<View>(R.id.activity_issue)
            viewPager = findViewById(R.id.view_pager)
            recyclerView = findViewById(R.id.recycler_view)
            progressBar = findViewById(R.id.progressbar)

            // Keeps one page on each side attached, which onPageScrolled relies on to show the
            // neighbour being dragged in.
            viewPager.offscreenPageLimit = 1
            viewPager.addOnPageChangeListener(this)
            // Change animations are off, so notifyItemChanged for the selection highlight redraws
            // without a cross-fade. The animator is kept so onPageSelected can put it back after
            // detaching it.
            itemAnimator = recyclerView.itemAnimator as SimpleItemAnimator
            itemAnimator.supportsChangeAnimations = false

            layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            recyclerView.layoutManager = layoutManager
            recyclerView.isNestedScrollingEnabled = false

            setupInsets(findViewById(R.id.activity_issue))

            // The adapters read itemInfo.pageCount, cover size and parts, so they are attached
            // only after load() returns.
            scope.launch {

                info.load()

                // currentPage holds a page index up to this point and a pager position from here
                // on. In spread mode page 5 becomes position 3.
                // A spread is reported by its first page: page 4 shows pages 3 and 4.
                val pagerPage = if (isSpread) toPagerPosition(currentPage) else currentPage
                // Page index of the first page on that position, used for analytics; in spread
                // mode page 4 rounds to position 2 and back to page 3.
                val page = toPageIndex(pagerPage)
                currentPage = pagerPage
                pageCount = if (isSpread) info.pageCount / 2 + 1 else info.pageCount

                // Makes PageAdapter build the target position and the one before it first, instead
                // of the pages in between.
                pendingPage = pagerPage

                viewPager.adapter = pageAdapter
                viewPager.setCurrentItem(pagerPage, false)
                recyclerView.adapter = thumbsAdapter
                progressBar.visibility = View.GONE

                val bundle = Bundle()
                bundle.putString("issue_id", issue.id)
                bundle.putString("issue_title", issue.title)
                bundle.putString("issue_subtitle", issue.subtitle)
                // In spread mode a paired position is labelled with both 1-based pages, so page
                // index 3 of 10 gives "4-5".
                bundle.putString("issue_page", if (isSpread && page > 0 && page + 1 < info.pageCount) "${page + 1}-${page + 2}" else (page + 1).toString()) // 1-based
                bundle.putString("issue_pageCount", info.pageCount.toString())
                bundle.putString("app_screen_orientation", if (isSpread) "landscape" else "portrait")
                FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("consume_pageView", bundle)

                // Preference "7" defaults to true and keeps the screen on while reading.
                if (getSharedPreferences("ikiosek", Context.MODE_PRIVATE).getBoolean("7", true)) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }

                info.openedTime = System.currentTimeMillis()
                info.save()

                App.dataManager().libraryCache.let {
                    // The issue is queued in pendingItems once, and only when it has an opened
                    // time; with more than one item the list is reordered by
                    // ItemProgressComparator.
                    if ((issue.info?.openedTime ?: 0L) != 0L && !it.pendingItems.contains(issue)) {
                        it.pendingItems.add(issue)
                    }
                    if (it.pendingItems.size > 1) {
                        it.pendingItems.sortWith(ItemProgressComparator())
                    }
                }

                App.downloadManager().cancelNotification(issue)
                // Rebuilds the menu so the bookmark buttons reflect the page that was just loaded.
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * Uses the larger of the left and right cutout insets on both sides, so pages stay centred.
     * The toolbar gets the status bar height on top and the thumbnail strip gets the navigation
     * bar height below.
     */
    override fun onInsetsChanged(insets: WindowInsetsCompat) {
        val cutout = insets.displayCutout
        var horizontal = cutout?.safeInsetLeft ?: 0
        val right = cutout?.safeInsetRight ?: 0
        val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        if (horizontal < right) {
            horizontal = right
        }

        // Bars that are being animated keep their current padding
        if (!(toolBar.visibility == View.VISIBLE && toolBar.animation != null)) {
            toolBar.setPadding(horizontal, top, horizontal, 0)
        }
        if (!(recyclerView.visibility == View.VISIBLE && recyclerView.animation != null)) {
            recyclerView.setPadding(horizontal, 0, horizontal, bottom)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_issue_detail, menu)
        return true
    }

    /**
     * Exactly one of add and remove is shown, chosen for the page index of the current position;
     * before the issue is set, isBookmarked is false, so add is shown.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {

        val add = menu?.findItem(R.id.action_add_bookmark)
        val remove = menu?.findItem(R.id.action_remove_bookmark)

        val isBookmarked = isBookmarked(toPageIndex(currentPage))
        if (isBookmarked) {
            add?.isVisible = false
            remove?.isVisible = true
        } else {
            add?.isVisible = true
            remove?.isVisible = false
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Stores a page index, not a pager position, which onCreate reads back as a page index in
     * either orientation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::itemInfo.isInitialized)
            outState.putInt("pge", itemInfo.pageIndex)
    }

    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        // screen name for analytics
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, Screen.ISSUE.name)
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, localClassName)
        FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    /**
     * The save runs in scope, which onDestroy cancels; the close event reports the 1-based saved
     * page and the total page count.
     */
    override fun finish() {

        if (::itemInfo.isInitialized)
            scope.launch {
                itemInfo.save()
            }

        if (::issue.isInitialized && ::itemInfo.isInitialized) {

            val page = itemInfo.pageIndex
            val end = itemInfo.pageCount

            val bundle = Bundle().apply {
                putString("issue_id", issue.id)
                putString("issue_title", issue.title)
                putString("issue_subtitle", issue.subtitle)
                putString("issue_page", (page + 1).toString()) // 1-based
                putString("issue_pageCount", end.toString())
            }
            FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("consume_close", bundle)
        }

        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Puts the landscape phone immersive flags back when returning from another activity.
        if (AppVersionUtils.isLandscape(this) && AppVersionUtils.isPhone(this)) {
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        // Result from ThumbsActivity: selected page + 1, or 0 when nothing was selected
        if (requestCode == 100) {
            if (resultCode >= 1) {
                // Page index picked in ThumbsActivity. In spread mode it is logged as the first
                // page of its spread, so page 4 is logged as page 3, and then it is converted to
                // pager position 2.
                var thumbPage = resultCode - 1
                Analytics.logPageSelect(issue, itemInfo, toPageIndex(pagerPosition(thumbPage)), itemInfo.pageIndex, isSpread)
                if (isSpread) {
                    thumbPage = toPagerPosition(thumbPage)
                }
                viewPager.setCurrentItem(thumbPage, false)
                // The pick bypasses the placeholder logic, so the jump builds real pages right
                // away.
                pendingPage = -1
            } else {
                // With no pick, the adapter is attached again at the same position so its pages
                // are rebuilt.
                val page = viewPager.currentItem
                pendingPage = page
                viewPager.adapter = pageAdapter
                viewPager.setCurrentItem(page, false)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        isSpread = AppVersionUtils.isLandscape(this)
        // Counts the bars as hidden while they are hidden or still animating; only fully shown,
        // settled bars leave the system bars visible.
        val isUiHidden = !(toolBar.visibility == View.VISIBLE && toolBar.animation == null)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInMultiWindowMode) {
            if (isUiHidden) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else if (AppVersionUtils.isLandscape(this) && AppVersionUtils.isPhone(this)) {
                window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }

        // Converts the pager position between modes. Going from spread to single, position 3
        // becomes page 5. Going from single to spread, page 5 becomes position 3 and page 4
        // becomes position 2.
        var pos = currentPage
        if (isSpread != wasSpread) {
            pos = if (wasSpread) {
                // was spread, now normal
                if (pos > 0) pos * 2 - 1 else pos
            } else {
                // was normal, now spread
                toPagerPosition(pos)
            }
        }
        wasSpread = isSpread

        // pageCount must be updated before the adapters are attached again, because both report it
        // as their count.
        if (::itemInfo.isInitialized) {

            pendingPage = pos
            pageCount = if (isSpread) (itemInfo.pageCount / 2) + 1 else itemInfo.pageCount
            viewPager.adapter = pageAdapter
            viewPager.setCurrentItem(pos, false)
            recyclerView.adapter = thumbsAdapter
            thumbsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Converts a page index to the pager position for the current mode; it is the identity in
     * single-page mode.
     */
    fun pagerPosition(position: Int): Int {
        return if (isSpread) toPagerPosition(position) else position
    }

    /**
     * Converts a pager position to the index of its first page. In spread mode position 3 gives
     * page 5; position 0 and single-page mode are unchanged.
     */
    fun toPageIndex(position: Int): Int {
        var pos = position
        if (isSpread && pos > 0) {
            pos = pos * 2 - 1
        }
        return pos
    }

    /**
     * Converts a page index to the pager position that shows it, (i + 1) / 2 with integer
     * division, and is the inverse of toPageIndex. It converts regardless of mode, so callers
     * check isSpread.
     */
    fun toPagerPosition(position: Int): Int {
        var pos = position
        if (pos > 0) {
            // Example:
            // spread 0 - 0
            // spread 1 - 1
            // spread 1 - 2
            // spread 2 - 3
            // spread 2 - 4
            pos++
            pos /= 2
        }
        return pos
    }

    /**
     * Shows the toolbar and thumbnail strip when both are hidden and settled; otherwise it hides
     * them, so a tap during an animation starts the hide animation.
     */
    fun toggleSystemUi() {

        // True when the bars are fully shown, meaning this call hides them; the same value picks
        // the analytics event below.
        val willBeHidden = toolBar.visibility == View.VISIBLE && toolBar.animation == null

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInMultiWindowMode) {
            if (willBeHidden) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else if (AppVersionUtils.isLandscape(this) && AppVersionUtils.isPhone(this)) {
                window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }

        rootView.requestLayout()

        // Toolbar
        if (toolBar.visibility != View.VISIBLE && toolBar.animation == null) {
            // The toolbar slides in from one height above its place; the strip slides up from one
            // height below its place.
            val offset = -toolBar.height.toFloat()
            val anim = TranslateAnimation(0f, 0f, offset, 0f)
            anim.interpolator = DecelerateInterpolator()
            anim.duration = 250
            anim.setAnimationListener(ShowToolbarAnimationListener(this))
            toolBar.startAnimation(anim)
        } else {
            val offset = -toolBar.height.toFloat()
            val anim = TranslateAnimation(0f, 0f, 0f, offset)
            anim.interpolator = AccelerateInterpolator()
            anim.duration = 250
            anim.setAnimationListener(HideToolbarAnimationListener(this))
            toolBar.startAnimation(anim)
        }

        // RecyclerView
        if (recyclerView.visibility != View.VISIBLE && recyclerView.animation == null) {
            val offset = recyclerView.height.toFloat()
            val anim = TranslateAnimation(0f, 0f, offset, 0f)
            anim.interpolator = DecelerateInterpolator()
            anim.duration = 250
            anim.setAnimationListener(ShowRecyclerAnimationListener(this))
            recyclerView.startAnimation(anim)
        } else {
            val offset = recyclerView.height.toFloat()
            val anim = TranslateAnimation(0f, 0f, 0f, offset)
            anim.interpolator = AccelerateInterpolator()
            anim.duration = 250
            anim.setAnimationListener(HideRecyclerAnimationListener(this))
            recyclerView.startAnimation(anim)
        }

        val bundle = Bundle()
        bundle.putString("issue_id", issue.id)
        bundle.putString("issue_title", issue.title)
        bundle.putString("issue_subtitle", issue.subtitle)

        val firebaseAnalytic = FirebaseAnalytics.getInstance(Analytics.applicationContext)
        val eventType = if (willBeHidden) "consume_thumbnailHide" else "consume_thumbnailShow"
        firebaseAnalytic.logEvent(eventType, bundle)
    }

    /**
     * Sends menu key presses straight to onKeyDown and onKeyUp instead of passing them to
     * super.dispatchKeyEvent, so the key toggles the bars.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val isKeyDown = event.action == KeyEvent.ACTION_DOWN
        return when {
            keyCode == KeyEvent.KEYCODE_MENU -> if (isKeyDown) {
                onKeyDown(keyCode, event)
            } else {
                onKeyUp(keyCode, event)
            }
            else -> super.dispatchKeyEvent(event)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when {
            keyCode == KeyEvent.KEYCODE_MENU -> {
                toggleSystemUi()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add_bookmark -> {
                // The page index is read before the coroutine starts, so a page change during the
                // call does not change which page is bookmarked.
                val page = toPageIndex(currentPage)
                if (!bookmarkPending) {
                    bookmarkPending = true
                    scope.launch {
                        addBookmark(this@IssueActivity, page)
                    }
                }
                true
            }
            R.id.action_preview -> {
                // Ignore repeated clicks within 500 ms
                if (!isFinishing && System.currentTimeMillis() - UiUtils.lastShownTime > 500L) {
                    UiUtils.lastShownTime = System.currentTimeMillis()
                    val intent = Intent(this, ThumbsActivity::class.java)
                    intent.putExtra("iss", issue.id)
                    val bundle = Bundle()
                    bundle.putString("issue_id", issue.id)
                    bundle.putString("issue_title", issue.title)
                    bundle.putString("issue_subtitle", issue.subtitle)
                    FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("consume_listOpen", bundle)
                    intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                    // Request code 100 is matched in onActivityResult, which decodes the
                    // resultCode as the selected page plus one.
                    startActivityForResult(intent, 100)
                    overridePendingTransition(R.anim.slide_up, R.anim.slide_down_shrink)
                }
                true
            }
            R.id.action_remove_bookmark -> {
                val page = toPageIndex(currentPage)
                if (!bookmarkPending) {
                    bookmarkPending = true
                    scope.launch {
                        removeBookmark(this@IssueActivity, page)
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * ViewPager.OnPageChangeListener
     */

    override fun onPageScrollStateChanged(state: Int) {
        // Do nothing
    }

    /**
     * position is the leftmost pager position on screen. When it equals currentPage, the next page
     * is shown only while the drag offset is non-zero and the previous page is hidden. When it
     * equals currentPage minus one, the user is dragging back and the previous page is shown.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (!lowPerformance) {
            if (position == currentPage) {
                if (positionOffset == 0f) {
                    setPageVisible(currentPage + 1, false)
                } else {
                    setPageVisible(currentPage + 1, true)
                }
                setPageVisible(currentPage - 1, false)
            } else if (position == currentPage - 1) {
                setPageVisible(currentPage - 1, true)
            }
        }
    }

    /**
     * Refreshes the old and new thumbnails to move the highlight, updates the menu, scrolls the
     * strip, swaps page visibility, and stores the page index in itemInfo.
     */
    override fun onPageSelected(position: Int) {

        val previousPosition = currentPage
        thumbsAdapter.notifyItemChanged(previousPosition)
        currentPage = position
        thumbsAdapter.notifyItemChanged(currentPage)
        invalidateOptionsMenu()

        // Center the selected thumbnail
        val h = recyclerView.findViewHolderForAdapterPosition(currentPage)
        // Without a laid-out holder, the width falls back to thumbWidth; with a 1080 px screen and
        // a 270 px thumbnail the offset is 405 px, which centres it.
        val width = h?.itemView?.width ?: thumbWidth
        val offset = resources.displayMetrics.widthPixels / 2 - width / 2
        // The item animator is removed when the target thumbnail is off screen and put back once a
        // holder for it exists.
        if (h == null) {
            recyclerView.itemAnimator = null
            layoutManager.scrollToPositionWithOffset(currentPage, offset)
        } else {
            if (recyclerView.itemAnimator == null) {
                recyclerView.itemAnimator = itemAnimator
            }
            layoutManager.scrollToPositionWithOffset(currentPage, offset)
        }

        setPageVisible(position, true)
        if (position != previousPosition)
            setPageVisible(previousPosition, false)

        // Page index before this selection, logged as issue_pagePrevious and kept in lastPage.
        val pageIndex = itemInfo.pageIndex
        // Stores the first page of the spread, which is the value toPageIndex gives for this
        // position.
        itemInfo.pageIndex = if (isSpread && position > 0) position * 2 - 1 else position
        scope.launch {
            itemInfo.savePageIndex()
        }

        /**
         * Analytics
         */
        if (lastPage != -1) {

            val bundle = Bundle()
            bundle.putString("issue_id", issue.id)
            bundle.putString("issue_title", issue.title)
            bundle.putString("issue_subtitle", issue.subtitle)
            val current = itemInfo.pageIndex
            bundle.putString("issue_page",
                if (isSpread && current > 0 && current + 1 < itemInfo.pageCount) {
                    "${current + 1}-${current + 2}"
                } else {
                    // 1-based
                    (current + 1).toString()
                })
            bundle.putString("issue_pageCount", itemInfo.pageCount.toString())
            bundle.putString("issue_pagePrevious", (pageIndex + 1).toString()) // 1-based
            bundle.putString("app_screen_orientation", if (isSpread) "landscape" else "portrait")
            FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("consume_pageView", bundle)
        }

        lastPage = pageIndex
    }

    /**
     * IssueActivity.ThumbsAdapter
     */
    inner class ThumbsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Passes viewType, 1 for single or 2 for a pair, so the holder can be laid out for one
            // or two pages.
            return ThumbViewHolder.create(inflater, parent, thumbWidth, Size(itemInfo.coverWidth, itemInfo.coverHeight), viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ThumbViewHolder) {
                var index = position
                if (isSpread && position > 0) {
                    index = position * 2 - 1
                }

                // A holder already bound to this page only updates its highlight and bookmark
                // mark, which is the path notifyItemChanged takes from onPageSelected.
                if (holder.boundPage == index) {
                    holder.setSelected(position == currentPage)
                    holder.setBookmarked(isBookmarked(index))
                } else {
                    if (isSpread && index > 0 && index + 1 < itemInfo.pageCount) {

                        val next = index + 1
                        holder.boundPage = index
                        // 1-based label of both pages, so index 3 shows "4-5".
                        holder.number.text = "$next-${next + 1}"

                        // try to get from memory cache first
                        var firstBitmap = ImageLoader.getInstance().getFromMemory("${issue.id}/th$index")
                        holder.image1.setImageBitmap(firstBitmap)

                        var secondBitmap = ImageLoader.getInstance().getFromMemory("${issue.id}/th$next")
                        holder.image2.setImageBitmap(secondBitmap)

                        // Pages missing from the memory cache load in coroutines, and a result is
                        // applied only if the holder is still bound to the same index, since it
                        // may have been recycled meanwhile.
                        if (firstBitmap == null)
                            scope.launch {
                                firstBitmap = SupportUtils.loadThumbImage(issue, index)
                                if (holder.boundPage == index) {
                                    holder.image1.setImageBitmap(firstBitmap)
                                }
                            }
                        if (secondBitmap == null)
                            scope.launch {
                                secondBitmap = SupportUtils.loadThumbImage(issue, next)
                                if (holder.boundPage == index) {
                                    holder.image2.setImageBitmap(secondBitmap)
                                }
                            }
                    } else {
                        // Bind to single page
                        holder.setPage(issue, index, scope)
                    }
                    holder.setSelected(position == currentPage)
                    holder.setBookmarked(isBookmarked(index))
                }
                // The listener gets both the page index and the thumbnail position.
                holder.itemView.setOnClickListener(IssuePageClickListener(this@IssueActivity, index, position))
            }
        }

        override fun getItemCount(): Int {
            return pageCount // == number of visible columns
        }

        fun refreshItem(position: Int) = notifyItemChanged(position)

        override fun getItemViewType(position: Int): Int {
            // 2 = double page, 1 = single page, as bound in onBindViewHolder
            return if (isSpread && position > 0 && position * 2 < itemInfo.pageCount)
                2
            else
                1
        }

    }

    /**
     * IssueActivity.PageAdapter
     */
    inner class PageAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return pageCount
        }

        /**
         * Identity test, because instantiateItem returns the view itself as the key.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun instantiateItem(container: ViewGroup, pos: Int): Any {
            // While a new position is pending, only that page and the one before it get a page view
            return if (pendingPage == -1 || pendingPage == pos || pos == pendingPage - 1) {

                // The first real page built ends the pending state, so later positions, such as
                // the one after the target, are built normally.
                pendingPage = -1

                val view = layoutInflater.inflate(R.layout.issue_page, container, false) as IssuePageView
                // The tag holds the pager position, which setPageVisible matches.
                view.tag = pos
                view.setVisible(pos == viewPager.currentItem)
                view.controller.enableScrollInViewPager(viewPager)

                view.setOnClickListener { toggleSystemUi() }

                val index = if (isSpread && pos > 0) pos * 2 - 1 else pos
                // A paired position loads thumbnails and full images for both pages in separate
                // coroutines on the view's own scope; a single position hides the second slot.
                if (isSpread && index > 0 && index + 1 < itemInfo.pageCount) {

                    val next = index + 1
                    view.scope.launch {
                        view.loadThumbs(issue, index, next)
                    }
                    view.scope.launch {
                        view.loadImages(issue, index, next)
                    }
                } else {

                    view.thumb2.visibility = View.GONE
                    view.image2.visibility = View.GONE

                    view.scope.launch {
                        view.loadThumb(issue, index)
                    }
                    view.scope.launch {
                        view.loadImage(issue, index)
                    }
                }
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                view
            } else {
                // Placeholder for the pages skipped while a position is pending
                View(this@IssueActivity)
            }
        }

        /**
         * Marks the page locked, cancels its loads and releases its bitmaps; placeholders are only
         * removed.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            if (obj is IssuePageView) {
                val view = obj
                view.locked = true
                view.scope.cancel()
                view.clearImage(view.image1)
                view.clearImage(view.image2)
                view.thumb1.setImageBitmap(null)
                view.thumb2.setImageBitmap(null)
            }
            container.removeView(obj as View)
        }
    }

    /**
     * Takes a page index. In spread mode a position also counts as bookmarked when the second page
     * of its pair has a part, so index 3 with a part on page 4 is bookmarked only in spread mode.
     */
    fun isBookmarked(position: Int): Boolean {
        if (::issue.isInitialized) {
            val singleMatch = issue.hasPart(position)
            return if (singleMatch || !isSpread) {
                singleMatch
            } else {
                position > 0 && position + 1 < itemInfo.pageCount && issue.hasPart(position + 1)
            }
        }
        return false
    }

    /**
     * Finds the attached page view whose tag equals the pager position; placeholders and positions
     * out of range match nothing.
     */
    fun setPageVisible(position: Int, visible: Boolean) {
        val count = viewPager.childCount
        for (i in 0 until count) {
            val v = viewPager.getChildAt(i)
            if (v is IssuePageView && v.tag == position) {
                v.setVisible(visible)
                return
            }
        }
    }

}
