/*
 * Holds three selectors, for magazine, year and month, that narrow an issue list. bind must run
 * first, since it finds the selectors that every other member uses. Tapping a selector's text
 * opens a bottom-sheet picker in a coroutine. A pick stores the value and reports all three
 * filters to the listener, while clearing one filter resets only that selector. Year and month
 * options come from filterIssues with the other two filters, so only combinations that exist are
 * offered.
 */
package cz.dornetix.ikiosek.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import app.home.SelectionSheetFragment
import app.issues.filterIssues
import cz.dornetix.ikiosek.IssueListActivity

import cz.dornetix.ikiosek.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.library.LibraryItem
import app.library.Magazine

class FilterView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs),
    ItemSelector.SelectorListener {

    private lateinit var selectorMagazine: ItemSelector
    private lateinit var selectorYear: ItemSelector
    private lateinit var selectorMonth: ItemSelector

    private var issues: ArrayList<LibraryItem>? = null
    private var magazines: ArrayList<Magazine>? = null

    /**
     * The setter also updates the selector text, so it needs bind to have run; year and month have
     * no such setter.
     */
    var magazine: Magazine? = null
        set(value) {
            field = value
            selectorMagazine.updateText(value?.name)
        }
    var year: Int? = null
    var month: Int? = null

    /**
     * Lets the suspending pickers run on the main thread from a click.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    var listener: FilterListener? = null

    /**
     * The selector is matched against the three bound selectors; any other selector does nothing.
     */
    override fun onTextClick(selector: ItemSelector) {
        when (selector) {
            selectorMagazine -> {
                scope.launch {
                    showMagazinePicker(this@FilterView)
                }
            }
            selectorYear -> {
                scope.launch {
                    showYearPicker(this@FilterView)
                }
            }
            selectorMonth -> {
                scope.launch {
                    showMonthPicker(this@FilterView)
                }
            }
        }
    }

    /**
     * Clears only the chosen filter and returns its selector to its bound text, then reports all
     * three current values, even if that filter was already null.
     */
    override fun onClearClick(selector: ItemSelector) {
        when (selector) {
            selectorMagazine -> {
                magazine = null
            }
            selectorYear -> {
                year = null
            }
            selectorMonth -> {
                month = null
            }
        }
        selector.updateText(null)
        listener?.onFilterChanged(magazine, year, month)
    }

    /**
     * View je připravený na navázání.
     */
    fun bind(issues: ArrayList<LibraryItem>?, magazines: ArrayList<Magazine>) {
        this.issues = issues
        this.magazines = magazines

        selectorMagazine = findViewById(R.id.selector_magazine)
        selectorYear = findViewById(R.id.selector_year)
        selectorMonth = findViewById(R.id.selector_month)

        selectorMagazine.bind(resources.getString(R.string.magazine), this)
        selectorYear.bind(resources.getString(R.string.year), this)
        selectorMonth.bind(resources.getString(R.string.month), this)
    }

    /**
     * Changes only the selector text: the magazine field stays as it was and the listener is not
     * called.
     */
    fun selectMagazine(magazine: Magazine) {
        selectorMagazine.updateText(magazine.name, true)
    }

    fun setMagazineFilterEnabled(enabled: Boolean) {
        selectorMagazine.isEnabled = enabled
    }

    fun setYearFilterEnabled(enabled: Boolean) {
        selectorYear.isEnabled = enabled
    }

    /**
     * Invisible rather than gone, so the other selectors keep their places.
     */
    fun setYearFilterVisible(visible: Boolean) {
        selectorYear.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }

    fun setMonthFilterEnabled(enabled: Boolean) {
        selectorMonth.isEnabled = enabled
    }

    fun setMonthFilterVisible(visible: Boolean) {
        selectorMonth.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }

    private fun showMagazinePicker(view: FilterView) = showPicker(view, R.string.magazine, null) {
        // An out-of-range index gives a null magazine; the setter updates the text either way.
        magazine = magazines?.getOrNull(it)
    }

    private suspend fun showYearPicker(view: FilterView) {
        // Year is passed as null so every year for the current magazine and month is offered, once
        // each, newest first: 2021, 2019, 2021 gives 2021, 2019. The host context must be an
        // IssueListActivity.
        val years = filterIssues(magazine, null, month, context as IssueListActivity).map { it.publishYear }.distinct().sortedDescending()
        showPicker(view, R.string.year, years.map { it.toString() }) {
            year = years[it]
            selectorYear.updateText(years[it].toString())
        }
    }

    private suspend fun showMonthPicker(view: FilterView) {
        val names = resources.getStringArray(R.array.months)
        // Months come in ascending order, and each publishMonth must be a valid index into the
        // months string array.
        val months = filterIssues(magazine, year, null, context as IssueListActivity).map { it.publishMonth }.distinct().sorted()
        showPicker(view, R.string.month, months.map { names[it] }) {
            // The picked index is looked up in the same list used for the labels, so the stored
            // month matches the name shown.
            month = months[it]
            selectorMonth.updateText(names[months[it]])
        }
    }

    /**
     * Shows the options in a bottom sheet, the magazines when options is null. A pick runs select
     * with its index and reports the new filter.
     */
    private fun showPicker(view: FilterView, title: Int, options: List<String>?, select: (Int) -> Unit) {
        val sheet = SelectionSheetFragment()
        sheet.title = resources.getString(title)
        if (options == null) {
            sheet.mode = 1
            sheet.magazines = magazines
        } else {
            sheet.items = ArrayList(options)
        }
        sheet.selectionListener = object : SelectionSheetFragment.OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                select(index)
                // The listener runs after select, so it gets the value just chosen.
                listener?.onFilterChanged(magazine, year, month)
            }
        }
        // The view's context must be a FragmentActivity for the sheet to be shown.
        sheet.show((view.context as FragmentActivity).supportFragmentManager, "fr_sel")
    }

    /**
     * Any filter that is not set is passed as null.
     */
    interface FilterListener {
        fun onFilterChanged(magazine: Magazine?, year: Int?, month: Int?)
    }
}
