/*
 * Builds a search-result cell for a magazine: create inflates it, init fixes the card size, and
 * bind fills it. The card width comes from a dimension resource and its height is 0.3 of that
 * width on tablets and 0.35 otherwise. bind loads the logo resized to exactly those card
 * dimensions.
 */
package app.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.data.AppVersionUtils
import app.data.ImageLoader
import app.library.Magazine
import cz.dornetix.ikiosek.R

class MagazineSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
	
	companion object {
		fun create(inflater: LayoutInflater, parent: ViewGroup): MagazineSearchViewHolder {
			return MagazineSearchViewHolder(
				inflater.inflate(R.layout.cell_magazine_search, parent, false)
			)
		}
	}
	
	val cardView = this.itemView.findViewById<CardView?>(R.id.cardView)!!
	val image = this.itemView.findViewById<ImageView?>(R.id.image)!!
	val title = this.itemView.findViewById<TextView?>(R.id.title)!!
	
	var magazine: Magazine? = null
	
	init {
		val hi = when(AppVersionUtils.isTablet(itemView.context)) {
			true -> { .3f }
			false -> { .35f }
		}
		
		val wd = itemView.resources.getDimension(R.dimen.search_cell_magazine_width)
		
		cardView.apply {
			layoutParams.width = wd.toInt()
			// Example: a 200 px wide card is 70 px high on a phone and 60 px on a tablet.
			layoutParams.height = (wd * hi).toInt()
		}
	}
	
	fun bind(magazine: Magazine) {
		this.magazine = magazine
		title.text = magazine.name
		// The color fills the image area behind the logo, so it shows wherever no logo has been
		// drawn.
		image.setBackgroundColor(magazine.color)
		
		val width = cardView.layoutParams.width
		val height = cardView.layoutParams.height
		val imagePath = this.magazine?.imageUrl
		
		ImageLoader.Request(imagePath).apply {
			resize(width, height)
			into(image)
		}
	}
}
