/*
 * Holds a given view, or a blank View in the parent's context, for a RecyclerView.
 */
package app.holder

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class EmptyViewHolder : RecyclerView.ViewHolder {
	constructor(view: View) : super(view)
	constructor(parent: ViewGroup): super(View(parent.context))
}
