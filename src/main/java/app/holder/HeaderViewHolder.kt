/*
 * Holds a section header cell with a title and an optional "more" link, inflated from cell_header
 * by create.
 */
package app.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cz.dornetix.ikiosek.R

class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleView: TextView = itemView.findViewById(R.id.title)
    val moreView: View = itemView.findViewById(R.id.more)

    /**
     * GONE also frees the link's space; clickability and focus follow the link, so the header row
     * responds only while "more" shows.
     */
    fun setMoreVisible(visible: Boolean) {
        if (visible) {
            moreView.visibility = View.VISIBLE
            itemView.isClickable = true
            itemView.isFocusable = true
        } else {
            moreView.visibility = View.GONE
            itemView.isClickable = false
            itemView.isFocusable = false
        }
    }

    companion object {
        fun create(inflater: LayoutInflater, parent: ViewGroup): HeaderViewHolder {
            // attachToRoot is false because the RecyclerView adds the view itself.
            val view = inflater.inflate(R.layout.cell_header, parent, false)
            return HeaderViewHolder(view)
        }
    }
}
