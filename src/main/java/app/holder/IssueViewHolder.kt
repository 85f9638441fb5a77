/*
 * Binds one library issue to a fixed-width cover cell and shows its download and reading state.
 * The init block measures the cell at its final width, so setImageRatio can size the card from
 * measuredWidth before layout. setIssue reloads the cover only when the issue id changes: it sizes
 * the card first and hands the resulting size to ImageLoader. refreshViews then sets the texts,
 * the download ring, the read bar and the menu icon from the issue's current flags.
 */
package app.holder

import android.graphics.Bitmap
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.data.ImageLoader
import app.issues.ButtonActionListener
import app.library.LibraryItem
import cz.dornetix.ikiosek.R
import cz.dornetix.ikiosek.ui.CirclePercentProgressbar

class IssueViewHolder(itemView: View, type: Int, width: Int) : RecyclerView.ViewHolder(itemView) {
	
	val cardView: CardView = this.itemView.findViewById<CardView?>(R.id.cardView)!!
	val image: ImageView = this.itemView.findViewById<ImageView?>(R.id.image)!!
	val title = this.itemView.findViewById<TextView>(R.id.title)!!
	val subTitle = this.itemView.findViewById<TextView>(R.id.subTitle)!!
	val menuButton = this.itemView.findViewById<ImageButton?>(R.id.button)!!
	val selector: View = this.itemView.findViewById<View>(R.id.selector)
	
	val progressView: View = this.itemView.findViewById<View?>(R.id.progress_view)!!
	val circleProgressBar = this.itemView.findViewById<CirclePercentProgressbar?>(R.id.progressbar)!!
	
	val readProgressBar = this.itemView.findViewById<ProgressBar>(R.id.read_progressbar)!!
	
	var issue: LibraryItem? = null
		private set
	
	init {
		itemView.layoutParams.width = width
		cardView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
		itemView.measure(
			View.MeasureSpec.makeMeasureSpec(itemView.layoutParams.width, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.UNSPECIFIED
		)
		
		menuButton.setOnClickListener(ButtonActionListener(this, itemView, 3))
		// The ring writes its percentage into the progress_text view and takes its size from
		// circle_percent_progress_size.
		circleProgressBar.setup(
			this.itemView.findViewById<TextView?>(R.id.progress_text)!!,
			itemView.resources.getDimension(R.dimen.circle_percent_progress_size).toInt()
		)
		
		// Stays hidden unless refreshViews finds a downloaded issue with a recorded read position.
		readProgressBar.visibility = View.GONE
	}
	
	fun refreshViews() {
		val issue = issue
		if (issue != null) {

			title.text = issue.title
			subTitle.text = issue.subtitle

			// Outside a download the ring is reset to 0 as well as hidden.
			if (issue.isDownloading) {
				progressView.visibility = View.VISIBLE
				circleProgressBar.setProgress(issue.progress, false)
			} else {
				progressView.visibility = View.GONE
				circleProgressBar.setProgress(0f, false)
			}

			readProgressBar.visibility = View.GONE
			if (issue.isDownloaded) {
				val progress = issue.info

				// openedTime 0 means no read position is recorded, and pageCount > 0 keeps the
				// division defined. With integer math, page index 0 of 10 gives 3 + 97/10 = 12,
				// and the last page gives 100.
				if (progress != null && progress.openedTime != 0L && progress.pageCount > 0) {
					// Current page mapped onto 3..100
					val value = 3 + 97 * (progress.pageIndex + 1) / progress.pageCount
					readProgressBar.progress = value
					readProgressBar.visibility = View.VISIBLE
				}
			}

			val params = menuButton.layoutParams as ViewGroup.MarginLayoutParams
			// Downloaded issues get the overflow icon flush right. Downloading ones get a tinted
			// cancel icon and the rest a download icon, both with a margin_6 right margin.
			// requestLayout applies the changed margin.
			if (issue.isDownloaded) {
				menuButton.setImageResource(R.drawable.ic_menu_vert)
				params.rightMargin = 0
				menuButton.requestLayout()
			} else if (issue.isDownloading) {
				menuButton.setImageResource(R.drawable.ic_cancel)
				menuButton.drawable.setTint(ContextCompat.getColor(itemView.context, R.color.text_tertiary))
				params.rightMargin = this.itemView.context.resources.getDimension(R.dimen.margin_6).toInt()
				menuButton.requestLayout()
			} else {
				menuButton.setImageResource(R.drawable.ic_download)
				params.rightMargin = this.itemView.context.resources.getDimension(R.dimen.margin_6).toInt()
				menuButton.requestLayout()
			}
		}
	}
	
	fun setIssue(issue: LibraryItem?) {
		val oldIssue = this.issue
		this.issue = issue
		
		if (issue == null) {
			this.image.setImageBitmap(null)
			this.title.text = null
			this.subTitle.text = null
		} else if (oldIssue?.id == issue.id) {
			refreshViews()
		} else {
			// Both cover sizes 0 make 0/0 = NaN. The card is then sized with height 0, and the
			// callback sets the real ratio once the bitmap or a failure arrives.
			val ratio = issue.coverHeight.toFloat() / issue.coverWidth.toFloat()
			// Sized before loading so the returned card size can be the resize target.
			val imageSize = setImageRatio(ratio)
			refreshViews()
			
			ImageLoader.Request(issue.imageUrl).apply {
				resize(imageSize.width, imageSize.height)
				listener(ImageLoadCallback(ratio, this@IssueViewHolder))
				into(image)
			}
		}
	}
	
	// Without a known cover ratio the ratio is taken from the loaded bitmap, or a default on failure
	class ImageLoadCallback(val ratio: Float, val holder: IssueViewHolder) : ImageLoader.LoadListener {
		override fun onLoadFailed(imageView: ImageView) {
			if (ratio.isNaN()) {
				holder.setImageRatio(1.3f)
			}
		}
		
		override fun onLoadComplete(bitmap: Bitmap, imageView: ImageView) {
			if (ratio.isNaN()) {
				holder.setImageRatio(bitmap.height.toFloat() / bitmap.width.toFloat())
			}
		}
	}
	
	// The cell reserves a 1.5 height/width box; lower covers are pushed down by top padding
	fun setImageRatio(ratio: Float): Size {
		// Example: a 300 px wide card with ratio 1.3 gets a 390 px card, a 450 px box and 60 px of
		// top padding; the returned Size is 300 x 390.
		val maxHeight = (1.5f * cardView.measuredWidth).toInt()
		val measuredHeight = (ratio * cardView.measuredWidth).toInt()
		
		cardView.layoutParams.height = measuredHeight
		itemView.setPadding(0, maxHeight - measuredHeight, 0, ZERO)
		return Size(cardView.measuredWidth, measuredHeight)
	}
	
	companion object {
		const val ZERO = 0
	}
	
}
