/*
 * Shows a dropdown-style selector: a text view that opens a choice and a clear button that resets
 * it, with both clicks reported to a SelectorListener. bind must run first, since it looks up the
 * child views and stores the default text. updateText then marks the selector selected and shows
 * the chosen text, and deselecting restores the default text. setEnabled and setSelected restyle
 * the text colour, end icon, clear button and opacity.
 */
package cz.dornetix.ikiosek.ui

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import cz.dornetix.ikiosek.R

class ItemSelector constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    lateinit var textView: TextView
    lateinit var button: ImageButton
    var listener: SelectorListener? = null
    /**
     * Default text from bind, put back each time the selector is deselected.
     */
    private var text: String? = null

    fun bind(text: String?, listener: SelectorListener) {
        this.text = text
        this.listener = listener
        textView = findViewById(R.id.selector_text)
        // The lambdas read the listener field at click time, so assigning listener later redirects
        // the clicks.
        textView.setOnClickListener { this.listener?.onTextClick(this) }
        button = findViewById(R.id.selector_clear)
        button.setOnClickListener { this.listener?.onClearClick(this) }
        textView.text = this.text
        // Runs setSelected(false) only after both views are assigned, which gives the unselected
        // look with the bound text.
        this.isSelected = false
    }

    fun updateText(text: String?, force: Boolean = false) {
        if (text != null) {
            // With force set, the text changes but the selection state does not.
            if (!force)
                this.isSelected = true
            textView.text = text
        } else {
            // Null text deselects the selector, which shows the bound text again.
            this.isSelected = false
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Always draws the unselected look, whatever the selection state. A later setSelected sets
        // alpha back to 1.
        textView.setTextColor(ContextCompat.getColor(context, R.color.selector_text_normal))
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown, 0)
        button.visibility = View.GONE
        val alpha = if (enabled) {
             1f
        } else {
            val resources = context.resources
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resources.getFloat(R.dimen.selector_disabled_alpha)
            } else {
                // Resources.getFloat needs API 29
                ResourcesCompat.getFloat(resources, R.dimen.selector_disabled_alpha)
            }
        }
        this.alpha = alpha
        textView.isClickable = enabled
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        this.alpha = 1f
        if (selected) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.selector_text_selected))
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_empty, 0)
            button.visibility = View.VISIBLE
        } else {
            textView.text = this.text
            textView.setTextColor(ContextCompat.getColor(context, R.color.selector_text_normal))
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown, 0)
            // Index 2 is the end drawable set on the previous line, tinted here to match the
            // normal text colour.
            textView.compoundDrawables[2]?.setTint(ContextCompat.getColor(context, R.color.selector_text_normal))
            button.visibility = View.GONE
        }
    }

    interface SelectorListener {
        fun onTextClick(view: ItemSelector)

        fun onClearClick(view: ItemSelector)
    }

    companion object {
        const val DEFAULT_STATE = 0
    }
}
