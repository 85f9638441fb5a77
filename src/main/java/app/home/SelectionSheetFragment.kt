/*
 * Bottom sheet dialog that lists either plain strings or magazines grouped under letter headers,
 * depending on mode. Callers set mode, items or magazines, title and selectionListener before the
 * view is created. onCreateView then turns the data into typed Item rows (11 for strings, 5 for
 * headers, 9 for magazines) and hands them to the inner adapter. The adapter picks view types
 * through TypeResolver and binds click listeners that point back to this fragment. On tablets the
 * sheet opens fully expanded.
 */
package app.home

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.data.AppVersionUtils
import app.holder.EmptyViewHolder
import app.holder.HeaderViewHolder
import app.holder.MagazineSearchViewHolder
import app.issues.RatingLaterOrMagazineClickListener
import app.library.Item
import app.library.Magazine
import app.types.TypeResolver
import cz.dornetix.ikiosek.R

class SelectionSheetFragment : BottomSheetDialogFragment() {

    var selectionListener: SelectionSheetFragment.OnItemSelectedListener? = null
    /**
     * 0 lists the strings in items, 1 lists magazines with letter headers; any other value leaves
     * the list empty.
     */
    var mode: Int = 0
    var magazines: ArrayList<Magazine>? = null
    var items: ArrayList<String>? = null
    var title: String? = null
    /**
     * Emptied in onDestroyView.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    lateinit var recyclerView: RecyclerView
    lateinit var recyclerAdapter: SelectionSheetFragment.SelectionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Runs only when the fragment is shown as a dialog; embedded use has no window to change.
        dialog?.window?.let {
            it.setBackgroundDrawableResource(android.R.color.transparent)
        }

        val fragmentLayout: View =
            inflater.inflate(R.layout.fragment_selection, container, false)
        recyclerView = fragmentLayout.findViewById(R.id.selection_recycler_view)
        recyclerView.setLayoutManager(LinearLayoutManager(context))
        recyclerAdapter = SelectionAdapter()
        recyclerView.setAdapter(recyclerAdapter)
        val newItems = ArrayList<Item>()
        if (mode == 0) {
            items?.let { items ->
                for (item in items) {
                    // Each string becomes one row, so the row position equals its index in items.
                    newItems.add(Item(11, item))
                }
            }
        } else if (mode == 1) {
            magazines?.let { items ->
                // Headers by first letter; "0" when the magazines don't all share the first one's letter
                val first = if (items.isEmpty()) null else items[0].name?.substring(0, 1)
                // If every name shares the first letter, no header is ever added. Otherwise "0"
                // forces a header before the first magazine. Example: Auto, Bike, Boat gives A,
                // Auto, B, Bike, Boat. Headers are added whenever the letter changes, so unsorted
                // input such as Bike, Auto, Boat repeats B.
                var letter: String =
                    if (first == null || items.any { !it.name.startsWith(first) }) "0" else first
                for (i in items) {
                    if (!i.name.startsWith(letter)) {
                        letter = i.name.substring(0, 1)
                        newItems.add(Item(5, letter))
                    }
                    newItems.add(Item(9, i))
                }
            }

        }
        // The list is replaced whole, so notifyDataSetChanged redraws every row.
        recyclerAdapter.items = newItems
        recyclerAdapter.notifyDataSetChanged()
        val titleView: TextView = fragmentLayout.findViewById(R.id.title)
        titleView.text = title
        // A null or empty title hides the title view.
        titleView.visibility =
            if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE
        return fragmentLayout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }

    override fun onStart() {
        super.onStart()
        // BottomSheetBehavior.from needs the sheet container, which is the parent of this
        // fragment's root view.
        if (AppVersionUtils.isTablet(requireContext())) {
            val content = requireView()
            val view = content.parent as View
            val behavior: BottomSheetBehavior<View> = BottomSheetBehavior.from(view)
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    interface OnItemSelectedListener {
        fun onItemSelected(index: Int)
    }

    inner class SelectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Replaced whole by onCreateView; positions index straight into it.
         */
        var items: ArrayList<Item> = ArrayList()

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int): Int {
            // onCreateViewHolder handles view types 4, 8 and 10; any other type gets a plain
            // EmptyViewHolder wrapped around the parent.
            return TypeResolver.ordinal(items[position].type)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item: Item = items[position]
            val type = item.type
            // Each branch checks both the item type and the holder class, so a row whose holder
            // doesn't match is left unbound.
            if (type == 5 && holder is HeaderViewHolder) {
                holder.titleView.text = item.payload as String
            }
            if (type == 9 && holder is MagazineSearchViewHolder) {
                val magazine = item.payload as Magazine
                holder.bind(magazine)
                // The listener gets this fragment and the magazine rather than the row position.
                holder.itemView.setOnClickListener(
                    RatingLaterOrMagazineClickListener(
                        this@SelectionSheetFragment, magazine, 1
                    )
                )
            }
            if (type == 11 && holder is EmptyViewHolder) {
                (holder.itemView as? TextView)?.let { view ->
                    view.text = items[position].payload.toString()
                    // The adapter position is passed, which in mode 0 equals the string's index in
                    // items.
                    view.setOnClickListener(SelectionClickListener(this@SelectionSheetFragment, position))
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                // Headers here hide their "more" control.
                4 -> HeaderViewHolder.create(inflater, parent).apply {
                    setMoreVisible(false)
                }
                8 -> MagazineSearchViewHolder.create(inflater, parent)

                10 -> {
                    val view = inflater.inflate(R.layout.cell_selection, parent, false)
                    EmptyViewHolder(view)
                }
                else -> EmptyViewHolder(parent)
            }
        }
    }
}
