/*
 * Shows magazines as a horizontal strip nested in one row of an outer list. MagazineAdapter reads
 * magazines directly, so callers that change the list must notify adapter. Cells are
 * MagazineViewHolder instances of type 1, whose card takes the computed pixel width exactly. Taps
 * go to a DialogActionClickListener built from this holder, the magazine and 2.
 */
package app.holder

import android.view.LayoutInflater
import android.view.View
import android.util.DisplayMetrics
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.display.DimensionUtils
import app.issues.DialogActionClickListener
import app.library.Magazine
import cz.dornetix.ikiosek.R
import kotlin.math.max
import kotlin.math.min

class MagazineListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
	
	val adapter = MagazineAdapter()
	var magazines = ArrayList<Magazine>()
	
	var listener: OnMagazineClickListener? = null
	
	init {
		val recyclerView: RecyclerView = this.itemView.findViewById<RecyclerView?>(R.id.recycler_view)!!
		itemView.context.let { context ->
			recyclerView.apply {
				layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
				isNestedScrollingEnabled = false
				adapter = this@MagazineListViewHolder.adapter
			}
		}
	}
	
	inner class MagazineAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		
		override fun getItemCount(): Int {
			return magazines.size
		}
		
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			val inflater = LayoutInflater.from(parent.context)
			
			val context = inflater.context
			val display = context.resources.displayMetrics
			val scrWd = (display.widthPixels / display.density)
			val scrHi = (display.heightPixels / display.density)
			// The shorter screen side in dp keeps cell size the same in both orientations.
			val dp = min(scrWd, scrHi)
			val baseWd = DimensionUtils.baseWidth(dp)
			
			// Cell width in dp, clamped to 120..240 and converted to pixels below
			val width: Float = min(max(0.6f * baseWd, 120f), 240f)
			
			// Example: baseWd 300 gives 180 dp; baseWd 500 gives 300, which is clamped to 240.
			return MagazineViewHolder(
				inflater.inflate(R.layout.cell_magazine_h, parent, false),
				1,
				(width * (inflater.context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
			)
		}
		
		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
			if (holder is MagazineViewHolder) {
				val magazine = magazines[index]
				// A fresh listener is set on each bind, so a recycled cell acts on the magazine it
				// now shows.
				holder.bind(magazine)
				holder.selector.setOnClickListener(DialogActionClickListener(this@MagazineListViewHolder, magazine,
					2))
			}
		}
	}
	
	interface OnMagazineClickListener {
		fun onMagazineClick(magazine: Magazine)
	}
}
