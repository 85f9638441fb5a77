/*
 * Holds the views of one search result cell and sizes its cover. The constructor looks up every
 * child view once, links the circular percent bar to its text view and hides the read bar. Binding
 * code then sets issueItem and calls setAspectRatio, which gives the cover and the overlay above
 * it the same size, derived from the fixed cell width.
 */
package app.holder

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import cz.dornetix.ikiosek.R
import cz.dornetix.ikiosek.ui.CirclePercentProgressbar
import app.library.LibraryItem

class IssueSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
{
    /**
     * Each lookup assumes the layout has this id; a missing one throws while the holder is being
     * built, because the property type is non-null.
     */
    val cardView: CardView = itemView.findViewById(R.id.cardView)
    val coverImage: ImageView = itemView.findViewById(R.id.image)
    val titleView: TextView = itemView.findViewById(R.id.title)
    val subTitleView: TextView = itemView.findViewById(R.id.subTitle)
    val indicatorView: ImageView = itemView.findViewById(R.id.indicator)
    /**
     * Pixel width from the dimen resource; every cover uses this width.
     */
    val cellWidth: Float = itemView.context.resources.getDimension(R.dimen.search_cell_issue_width)
    val progressView: View = itemView.findViewById(R.id.progress_view)
    val circleProgress: CirclePercentProgressbar
    val readProgressBar: ProgressBar
    /**
     * Null until binding code assigns the issue this cell shows.
     */
    var issueItem: LibraryItem? = null


    init {
        itemView.isClickable = true
        val progressText = itemView.findViewById<TextView>(R.id.progress_text)
        circleProgress = itemView.findViewById(R.id.progressbar)
        // The circle reports its percent through the progress_text view. The dimen size is
        // truncated to whole pixels.
        circleProgress.setup(progressText, itemView.resources.getDimension(
            R.dimen.circle_percent_progress_size).toInt())
        readProgressBar = itemView.findViewById(R.id.read_progressbar)
        // Hidden by default.
        readProgressBar.visibility = View.GONE
    }

    /**
     * Height is the width times the ratio. For example, 300 px at 1.4 gives 420. The progress
     * overlay copies the cover size, and the card is laid out again so the new params apply.
     */
    fun setAspectRatio(aspectRatio: Float) {
        // toInt truncates and the height uses the unrounded width, e.g. 300.7 px at 1.4 gives
        // width 300 and height 420 (420.98 truncated).
        coverImage.layoutParams.width = cellWidth.toInt()
        coverImage.layoutParams.height = (cellWidth * aspectRatio).toInt()
        // Copied after the cover is set, so the overlay always matches the cover exactly.
        progressView.layoutParams.width = coverImage.layoutParams.width
        progressView.layoutParams.height = coverImage.layoutParams.height
        cardView.requestLayout()
    }
}
