/*
 * Shows the library's bookmarks as a horizontal row inside one list cell. The init block wires a
 * horizontal RecyclerView to the inner adapter, which reads the holder's bookmarks field directly,
 * so refreshBookmarks only has to swap that list and notify. Each cell the adapter creates gets a
 * width derived from the screen's shorter side, plus the holder's adapterListener.
 */
package app.holder

import android.view.LayoutInflater
import android.view.View
import android.util.DisplayMetrics
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import cz.dornetix.ikiosek.App
import cz.dornetix.ikiosek.R
import app.library.Bookmark
import app.issues.BookmarkOpenClickListener
import kotlin.math.roundToInt

class BookmarkListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val adapter = BookmarkAdapter()
    var bookmarks = ArrayList<Bookmark>()
    var clickListener: BookmarkClickListener? = null
    /**
     * Read when a cell is created, so it should be set before the row is laid out; cells made
     * earlier keep the value they got.
     */
    var adapterListener: BookmarkViewHolder.BookmarkActionListener? = null

    fun refreshBookmarks() {
        // Replaces the list rather than editing it; notifyDataSetChanged then rebinds every
        // visible cell.
        bookmarks = App.library().takeBookmarks()
        adapter.notifyDataSetChanged()
    }

    init {
        val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler_view)
        recyclerView.layoutManager =
            LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.isNestedScrollingEnabled = false
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recyclerView.adapter = adapter
    }

    interface BookmarkClickListener {
        fun onBookmarkClick(item: Bookmark)
    }

    inner class BookmarkAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return bookmarks.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is BookmarkViewHolder) {
                val bookmark = bookmarks[position]
                holder.bind(bookmark)
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val displayMetrics = inflater.context.resources.displayMetrics
            // Shorter screen side in dp, then 45% of it clamped to 120..240 dp and converted to
            // pixels at densityDpi/160. Example: a 411 x 891 dp screen at 420 dpi gives 411,
            // 184.95 dp and 485 px; an 800 dp shorter side gives 360, capped at 240 dp.
            val size = (displayMetrics.widthPixels / displayMetrics.density)
                .coerceAtMost(displayMetrics.heightPixels / displayMetrics.density).roundToInt()
            val preferredWidth = size * 0.45f
            val maxWidth = 240f
            val width = preferredWidth.coerceAtLeast(120f).coerceAtMost(maxWidth)
            val pixels: Int = (inflater.context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * width).toInt()
            val view = inflater.inflate(R.layout.cell_bookmark_h, parent, false)
            val holder = BookmarkViewHolder(view, 1, pixels)
            holder.listener = this@BookmarkListViewHolder.adapterListener
            holder.selectorView.setOnClickListener(BookmarkOpenClickListener(holder, this@BookmarkListViewHolder, 1))
            return holder
        }
    }
}
