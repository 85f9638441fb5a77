/*
 * Binds one bookmark to a fixed-width cover cell and loads its cover off the main thread. The init
 * block measures the cell at its final width, so the card's measuredWidth is ready when a cover
 * arrives. bind fills the texts and launches the load on a main-thread scope. The loaded cover
 * then resizes the card to the bitmap's proportions inside a box 1.5 times as high as wide.
 */
package app.holder

import android.view.View
import android.view.ViewGroup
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
import app.issues.BookmarkMenuClickListener
import app.library.Bookmark
import app.library.loadBookmarkBitmap

class BookmarkViewHolder(
    view: View,
    type: Int,
    width: Int
) : RecyclerView.ViewHolder(view)
{
    val cardView: CardView = view.findViewById(R.id.cardView)
    val coverImage: ImageView = view.findViewById(R.id.image)
    val titleView: TextView = view.findViewById(R.id.title)
    val subTitleView: TextView = view.findViewById(R.id.subTitle)
    val pageNumberView: TextView = view.findViewById(R.id.page_number)
    val menuButton: ImageButton = view.findViewById(R.id.button)
    val selectorView: View = view.findViewById<View?>(R.id.selector)
    var bookmark: Bookmark? = null
    val scope = CoroutineScope(Dispatchers.Main)
    var listener: BookmarkActionListener? = null

    fun updateTexts() {
        val bookmark = bookmark
        if (bookmark != null) {
            titleView.text = bookmark.title
            subTitleView.text = bookmark.subtitle
            // Pages are stored from zero and shown from one, so page 0 prints as 1.
            pageNumberView.text = this.itemView.context.resources.getString(
                R.string.page_number, bookmark.page + 1)
        }
    }

    fun bind(bookmark: Bookmark?) {
        val old = this.bookmark
        this.bookmark = bookmark
        // Same id and page as before: only the texts can differ, so the cover is neither reloaded
        // nor resized.
        if (bookmark != null && (old?.id == bookmark.id && old?.page == bookmark.page)) {
            updateTexts()
            return
        }

        if (bookmark != null) {
            updateTexts()

            scope.launch {
                // The decode runs on the IO pool; the rest of the coroutine resumes on the main
                // thread to touch views.
                val bitmap = withContext(Dispatchers.IO) {
                    loadBookmarkBitmap(bookmark)
                }
                // Rebound to another bookmark meanwhile: that bind shows its own cover.
                if (this@BookmarkViewHolder.bookmark !== bookmark) return@launch
                if (bitmap != null) {
                    // Card height follows the cover and the top padding fills the rest of the 1.5
                    // box. Example: a 300 px wide card and a 600 x 800 bitmap give a 400 px card,
                    // a 450 px box and 50 px of padding.
                    val iRatio: Float = bitmap.height.toFloat() / bitmap.width
                    val oRatio: Float = 1.5f
                    val oHeight: Int = (cardView.measuredWidth * oRatio).toInt()
                    val iHeight: Int = (cardView.measuredWidth * iRatio).toInt()
                    cardView.layoutParams.height = iHeight
                    this@BookmarkViewHolder.itemView.setPadding(0, oHeight - iHeight, 0, 0)
                }
                // A null bitmap clears the image.
                coverImage.setImageBitmap(bitmap)
            }

        } else {
            coverImage.setImageBitmap(null)
            titleView.text = null
            subTitleView.text = null
        }
    }

    init {
        // Fixed width with the card matching the parent. The exact-width measure gives
        // cardView a measuredWidth before the first layout. The height is left unspecified.
        view.layoutParams.width = width
        cardView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        view.measure(View.MeasureSpec.makeMeasureSpec(view.layoutParams.width,
            View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        menuButton.setOnClickListener(BookmarkMenuClickListener(this, view, 2))
    }

    interface BookmarkActionListener {
        fun onBookmarkRemoved(item: Bookmark)
    }
}
