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
    val cardView: CardView = itemView.findViewById<View?>(R.id.cardView) as CardView
    val coverImage: ImageView = itemView.findViewById<View?>(R.id.image) as ImageView
    val titleView: TextView = itemView.findViewById<View?>(R.id.title) as TextView
    val subTitleView: TextView = itemView.findViewById<View?>(R.id.subTitle) as TextView
    val indicatorView: ImageView = itemView.findViewById<View?>(R.id.indicator) as ImageView
    /**
     * Pixel width from the dimen resource; every cover uses this width.
     */
    val cellWidth: Float = itemView.context.resources.getDimension(R.dimen.search_cell_issue_width)
    val progressView: View = itemView.findViewById(R.id.progress_view)
    val circleProgress: CirclePercentProgressbar
    val readProgressBar: ProgressBar
    var issueItem: LibraryItem? = null


    init {
        itemView.isClickable = true
        val findViewById = itemView.findViewById<View?>(R.id.progress_text)
        circleProgress = itemView.findViewById<View?>(R.id.progressbar) as CirclePercentProgressbar
        // The circle reports its percent through the progress_text view. The dimen size is
        // truncated to whole pixels.
        circleProgress.setup(findViewById as TextView, itemView.resources.getDimension(
            R.dimen.circle_percent_progress_size).toInt())
        readProgressBar = itemView.findViewById<View?>(R.id.read_progressbar) as ProgressBar
        // Hidden by default.
        readProgressBar.visibility = View.GONE
    }

    /**
     * Height is the width times the ratio. For example, 300 px at 1.4 gives 420. The progress
     * overlay copies the cover size, and the card is laid out again so the new params apply.
     */
    fun setAspectRatio(aspectRatio: Float) {
        coverImage.layoutParams.width = cellWidth.toInt()
        coverImage.layoutParams.height = (cellWidth * aspectRatio).toInt()
        progressView.layoutParams.width = coverImage.layoutParams.width
        progressView.layoutParams.height = coverImage.layoutParams.height
        cardView.requestLayout()
    }
}
