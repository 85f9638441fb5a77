/*
 * Shows every magazine from the library as a grid of cells, reusing the issue-list layout with its
 * filter bar hidden. onCreate sets up the toolbar and title, sizes the grid through
 * updateGridLayout, then fills the adapter with the library's magazine list in one step. Rotation
 * calls updateGridLayout again, which changes the column count and keeps the scroll position. Taps
 * on a cell go to MagazineOrRatingClickListener.
 */
package cz.dornetix.ikiosek

import app.issues.MagazineOrRatingClickListener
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
import app.holder.MagazineViewHolder
import app.library.Magazine
import app.data.AppVersionUtils

class MagazineListActivity : BaseActivity() {
    lateinit var recyclerView: RecyclerView
    /**
     * Read by onCreateViewHolder, so each holder keeps the width current when it was built.
     */
    private var itemWidth: Int = 0
    val adapter = MagazineAdapter()

    inner class MagazineAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        var items = ArrayList<Magazine>()
        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as? MagazineViewHolder)?.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.cell_magazine_v, parent, false)
            val holder = MagazineViewHolder(view, 2, itemWidth)
            holder.selector.setOnClickListener(
                    MagazineOrRatingClickListener(this@MagazineListActivity,
                            holder, 0))
            return holder
        }

    }

    private fun updateGridLayout() {
        val tablet = AppVersionUtils.isTablet(this)
        val portrait = AppVersionUtils.isPortrait(this)
        // Portrait always uses a single column, on a tablet too; landscape uses 3 columns on a
        // tablet and 2 on a phone.
        val colCount = if (portrait) 1 else (if (tablet) 3 else 2)
        val metrics = resources.displayMetrics
        val widthPx = metrics.widthPixels
        val margins = recyclerView.paddingLeft + recyclerView.paddingRight
        // For example, 1920 px with 24+24 px padding and 3 columns gives
        // (1920-48)/3 = 624 px, and any remainder is dropped.
        val colWidth = (widthPx - margins) / colCount
        // Saves the first fully visible item, or else the first partly visible one, so the new
        // layout manager can scroll back to it.
        var firstVisiblePos = 0
        (recyclerView.layoutManager as? GridLayoutManager)?.let {
            firstVisiblePos = it.findFirstCompletelyVisibleItemPosition()
            if (firstVisiblePos == RecyclerView.NO_POSITION) firstVisiblePos = it.findFirstVisibleItemPosition()
        }
        itemWidth = colWidth
        // Replacing the manager loses its scroll state, which scrollToPosition restores.
        recyclerView.layoutManager = GridLayoutManager(this, colCount, GridLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        recyclerView.scrollToPosition(firstVisiblePos)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves like the back button.
        onBackPressedDispatcher.onBackPressed()
        return true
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

        val textViewTitle = findViewById<TextView>(R.id.title)
        textViewTitle.text = getString(R.string.magazines)

        // The shared layout includes a filter bar that this screen does not use.
        findViewById<View>(R.id.filter_view).setVisibility(View.GONE)

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // Sets itemWidth before any holder is created by the notify below.
        updateGridLayout()

        // The list is filled once and not reloaded while the screen stays open.
        adapter.items = App.library().magazineRefs
        adapter.notifyDataSetChanged()

        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, Screen.MAGAZINE_LIST.name)
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getLocalClassName())
        FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }

}
