/*
 * Magazine cell whose card size is set once from its type: type 1 uses the given width, type 2
 * subtracts content_padding on both sides, and other types keep the inflated size. Height is 0.3
 * of the card width on tablets and 0.35 otherwise. bind then loads the logo at the card's size
 * and, if that fails, hides the image and shows the name instead.
 */
package app.holder

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.data.AppVersionUtils
import app.data.ImageLoader
import app.library.Magazine
import cz.dornetix.ikiosek.R

class MagazineViewHolder(itemView: View, type: Int, width: Int) : RecyclerView.ViewHolder(itemView) {
	
	val cardView = this.itemView.findViewById<CardView?>(R.id.cardView)!!
	val image = this.itemView.findViewById<ImageView?>(R.id.image)!!
	val title = this.itemView.findViewById<TextView?>(R.id.title)!!
	val selector: View = this.itemView.findViewById<View>(R.id.selector)
	
	var magazine: Magazine? = null
	
	init {
		val hi = when(AppVersionUtils.isTablet(itemView.context)) {
			true -> { .3f }
			false -> { .35f }
		}
		
		if (type == 1) {
			cardView.apply {
				layoutParams.width = width
				layoutParams.height = (width * hi).toInt()
			}
		}
		
		if (type == 2) {
			val padding = itemView.context.resources.getDimension(R.dimen.content_padding)
			cardView.apply {
				// Example: width 1000 px and 16 px padding give 968 px; on a phone the height is
				// then 338 px.
				layoutParams.width = width - (2 * padding).toInt()
				layoutParams.height = (cardView.layoutParams.width * hi).toInt()
			}
		}
	}
	
	fun bind(magazine: Magazine) {
		this.magazine = magazine
		
		// Resets both views on each bind, since a recycled holder may still show the name after an
		// earlier failed load.
		this.title.visibility = View.GONE
		this.title.text = magazine.name
		
		this.image.visibility = View.VISIBLE
		this.image.setBackgroundColor(magazine.color)
		
		val width = cardView.layoutParams.width
		val height = cardView.layoutParams.height
		
		ImageLoader.Request(magazine.imageUrl).apply {
			resize(width, height)
			listener(object : ImageLoader.LoadListener {
				// Show the name instead of the missing logo
				override fun onLoadFailed(imageView: ImageView) {
					imageView.visibility = View.GONE
					title.visibility = View.VISIBLE
				}
				
				override fun onLoadComplete(bitmap: Bitmap, imageView: ImageView) {
				
				}
			})
			into(image)
		}
	}
}
