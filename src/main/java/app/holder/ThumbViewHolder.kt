/*
 * Thumbnail cell for one page of a library item, or a spread of facingPages pages side by side.
 * init sizes the image panel from the column width, and setPage shows a cached thumbnail or loads
 * one in the caller's coroutine scope. boundPage ties each load to the page bound when it started,
 * so a result arriving after the holder is rebound is dropped.
 */
package app.holder

import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.data.ImageLoader
import app.library.LibraryItem
import app.util.SupportUtils
import cz.dornetix.ikiosek.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ThumbViewHolder(itemView: View, width: Int, thumbSize: Size, facingPages: Int) : RecyclerView.ViewHolder(itemView) {
	
	companion object {
		fun create(inflater: LayoutInflater, parent: ViewGroup, width: Int, thumbSize: Size, facingPages: Int): ThumbViewHolder {
			return ThumbViewHolder(
				inflater.inflate(R.layout.cell_thumb, parent, false),
				width,
				thumbSize,
				facingPages
			)
		}
	}
	
	val imagePanel = this.itemView.findViewById<View?>(R.id.image_panel)!!
	val image1 = this.itemView.findViewById<ImageView?>(R.id.image1)!!
	val image2 = this.itemView.findViewById<ImageView?>(R.id.image2)!!
	val number = this.itemView.findViewById<TextView?>(R.id.number)!!
	val bookmark = this.itemView.findViewById<ImageView?>(R.id.bookmark)!!
	val selector = this.itemView.findViewById<View>(R.id.selector)!!
	
	/**
	 * Index of the page last passed to setPage; -1 before any.
	 */
	var boundPage: Int = -1
	
	init {
		val margin = 2 * itemView.resources.getDimension(R.dimen.margin_8)
		val actualWidth = width - margin.toInt()
		// Skips sizing when the thumbnail width is zero, avoiding division by zero; the panel then
		// keeps its inflated size.
		if (thumbSize.width != 0) {
			// Example: width 300 px, margin_8 of 16 px and a 200x280 thumb give 268 px by 375 px;
			// with 2 facing pages the panel is 536 px wide.
			val actualHeight = thumbSize.height * actualWidth / thumbSize.width
			imagePanel.layoutParams.width = actualWidth * facingPages
			imagePanel.layoutParams.height = actualHeight
		}

		bookmark.visibility = View.GONE
	}
	
	fun setBookmarked(bookmarked: Boolean) {
		if (bookmarked) {
			bookmark.visibility = View.VISIBLE
		} else {
			bookmark.visibility = View.GONE
		}
	}
	
	fun setPage(item: LibraryItem, index: Int, coroutineScope: CoroutineScope) {
		boundPage = index
		image2.visibility = View.GONE
		number.text = "${index + 1}"
		val key = "${item.id}/th$index"
		val bitmap = ImageLoader.getInstance().getFromMemory(key)
		// A cache miss sets null, clearing the previous page's image until the load finishes.
		image1.setImageBitmap(bitmap)
		
		// Not in the memory cache: load in the background
		if (bitmap == null) {
			coroutineScope.launch {
				val image = SupportUtils.loadThumbImage(item, index)

				// The holder may have been rebound to another page meanwhile
				if (boundPage == index) {
					image1.setImageBitmap(image)
				}
			}
		}
	}
	
	fun setSelected(isSelected: Boolean) {
		selector.isSelected = isSelected
		
		if (isSelected) {
			number.setTextColor(ContextCompat.getColor(itemView.context, R.color.accent))
		} else {
			number.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_inverse))
		}
	}
	
}
