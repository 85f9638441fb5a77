/*
 * Shows library items as a horizontal strip nested in one row of an outer list. IssueAdapter reads
 * the holder's issues list on every count and bind, so whoever changes issues must notify adapter;
 * nothing here does. Each bound cell's selector forwards taps, with its item and cell holder, to
 * issueClickListener.
 */
package app.holder

import android.view.LayoutInflater
import android.view.View
import android.util.DisplayMetrics
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.display.DimensionUtils
import app.library.LibraryItem
import cz.dornetix.ikiosek.R
import kotlin.math.max
import kotlin.math.min

class IssueListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
	
	/**
	 * Throws at construction if the inflated row has no recycler_view; the init block then
	 * configures this list.
	 */
	val recyclerView: RecyclerView = this.itemView.findViewById<RecyclerView?>(R.id.recycler_view)!!
	val adapter = IssueAdapter()
	var issues = ArrayList<LibraryItem>()
	
	var issueClickListener: OnIssueClickListener? = null
	
	init {
		itemView.context.let { context ->
			this.recyclerView.apply {
				layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
				isNestedScrollingEnabled = false
				(itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
				adapter = this@IssueListViewHolder.adapter
			}
		}
	}
	
	inner class IssueAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		
		override fun getItemCount(): Int {
			return issues.size
		}
		
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			val inflater = LayoutInflater.from(parent.context)
			
			val context = inflater.context
			val display = context.resources.displayMetrics
			val scrWd = (display.widthPixels / display.density)
			val scrHi = (display.heightPixels / display.density)
			// Uses the shorter screen side in dp, so cell size stays the same after rotation.
			val dp = min(scrWd, scrHi)
			val baseWd = DimensionUtils.baseWidth(dp)
			
			// Cell width in dp, clamped to 120..240 and converted to pixels below
			val width: Float = min(max(0.45f * baseWd, 120f), 240f)
			
			// Example: baseWd 400 gives 180 dp, and at densityDpi 480 the factor 480/160 = 3 makes
			// a 540 px cell.
			return IssueViewHolder(
				inflater.inflate(R.layout.cell_issue_h, parent, false),
				1,
				(width * (inflater.context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
			)
		}
		
		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
			if (holder is IssueViewHolder) {
				val item = issues[index]
				holder.setIssue(item)
				// A new listener is set on each bind, so a recycled cell reports the item it now
				// shows.
				holder.selector.setOnClickListener(SelectIssueClick(item, holder))
			}
		}
		
		
		inner class SelectIssueClick(val issue: LibraryItem, val holder: IssueViewHolder) : View.OnClickListener {
			override fun onClick(v: View?) {
				// With no listener set, the tap is ignored.
				issueClickListener?.onIssueClick(issue, holder)
			}
		}
	}
	
	interface OnIssueClickListener {
		fun onIssueClick(issue: LibraryItem, holder: IssueViewHolder)
	}
	
}
