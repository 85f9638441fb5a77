package app.holder

import android.util.Size
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import cz.dornetix.ikiosek.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.issues.IssueClickListener
import app.library.Bookmark
import app.library.loadBookmarkBitmap

/**
 * Width is in pixels, from BookmarkListViewHolder.
 */
class BookmarkViewHolder(
    view: View,
    i: Int,
    width: Int
) : RecyclerView.ViewHolder(view)
{
    val cardView: CardView = view.findViewById<View?>(R.id.cardView) as CardView
    val coverImage: ImageView = view.findViewById<View?>(R.id.image) as ImageView
    val titleView: TextView = view.findViewById<View?>(R.id.title) as TextView
    val subTitleView: TextView = view.findViewById<View?>(R.id.subTitle) as TextView
    val pageNumberView: TextView = view.findViewById<View?>(R.id.page_number) as TextView
    val menuButton: ImageButton = view.findViewById<View?>(R.id.button) as ImageButton
    val selectorView: View = view.findViewById<View?>(R.id.selector)
    var bookmark: Bookmark? = null
    val scope = CoroutineScope(Dispatchers.Main)
    var listener: BookmarkActionListener? = null

    fun updateTexts() {
        val bookmark = bookmark
        if (bookmark != null) {
            titleView.text = bookmark.title
            subTitleView.text = bookmark.subtitle
            pageNumberView.text = this.itemView.context.resources.getString(
                R.string.page_number, bookmark.page + 1)
        }
    }

    fun bind(bookmark: Bookmark?) {
        val old = this.bookmark
        this.bookmark = bookmark
        // Same id and page: only the texts are refreshed, and the cover is not loaded again.
        if (bookmark != null && (old?.id == bookmark.id && old?.page == bookmark.page)) {
            updateTexts()
            return
        }

        if (bookmark != null) {
            updateTexts()

            scope.launch {
                // Decoding runs on IO; the views are touched back on Main.
                val bitmap = withContext(Dispatchers.IO) {
                    loadBookmarkBitmap(bookmark)
                }
                // Rebound to another bookmark meanwhile: that bind shows its own cover.
                if (this@BookmarkViewHolder.bookmark !== bookmark) return@launch
                if (bitmap != null) {
                    // Relies on the measure in init, since measuredWidth is read before layout.
                    // Example: width 300 and a 1000x1300 image give height 390. The top padding of
                    // 60 fills the 450 of a 1.5 ratio, so covers align at the bottom.
                    val iRatio: Float = bitmap.height.toFloat() / bitmap.width
                    val oRatio: Float = 1.5f
                    val oHeight: Int = (cardView.measuredWidth * oRatio).toInt()
                    val iHeight: Int = (cardView.measuredWidth * iRatio).toInt()
                    cardView.layoutParams.height = iHeight
                    this@BookmarkViewHolder.itemView.setPadding(0, oHeight - iHeight, 0, 0)
                    val size = Size(cardView.measuredWidth, iHeight)
                }
                // Called even when null, which clears the previous cover.
                coverImage.setImageBitmap(bitmap)
            }

        } else {
            coverImage.setImageBitmap(null)
            titleView.text = null
            subTitleView.text = null
        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

    init {
        // Fixed width with the card matching the parent (-1). The exact-width measure gives
        // cardView a measuredWidth before the first layout. Height spec 0 is UNSPECIFIED.
        view.layoutParams.width = width
        cardView.layoutParams.width = -1
        view.measure(View.MeasureSpec.makeMeasureSpec(view.layoutParams.width,
            View.MeasureSpec.EXACTLY), 0)
        menuButton.setOnClickListener(IssueClickListener(this, view, 2))
    }

    interface BookmarkActionListener {
        fun onBookmarkRemoved(item: Bookmark)
    }
}
