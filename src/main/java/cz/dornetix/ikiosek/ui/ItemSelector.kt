package cz.dornetix.ikiosek.ui

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import b0.a_2
import c0.g_2
import cz.dornetix.ikiosek.R

class ItemSelector constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    lateinit var textView: TextView
    lateinit var button: ImageButton
    var listener: SelectorListener? = null
    private var text: String? = null

    /**
     * Must run before updateText, setEnabled or setSelected, which use the views found here.
     */
    fun bind(text: String?, listener: SelectorListener) {
        this.text = text
        this.listener = listener
        textView = findViewById(R.id.selector_text)
        textView.setOnClickListener { this.listener?.onTextClick(this) }
        button = findViewById(R.id.selector_clear)
        button.setOnClickListener { this.listener?.onClearClick(this) }
        textView.text = this.text
        // The views must be assigned first, because setSelected updates textView and button.
        this.isSelected = false
    }

    fun updateText(text: String?, force: Boolean = false) {
        // Null text clears the selection, which restores the bound text; force changes the text
        // without selecting.
        if (text != null) {
            if (!force)
                this.isSelected = true
            textView.text = text
        } else {
            this.isSelected = false
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Enabling or disabling also resets the view to the unselected look.
        textView.setTextColor(a_2.b(context, R.color.selector_text_normal))
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown, 0)
        button.visibility = View.GONE
        val alpha = if (enabled) {
             1f
        } else {
            val resources = context.resources
            if (Build.VERSION.SDK_INT >= 29) {
                resources.getFloat(R.dimen.selector_disabled_alpha)
            } else {
                // Resources.getFloat needs API 29, so read the raw value instead
                var value: TypedValue? = g_2.a.get()
                if (value == null) {
                    value = TypedValue()
                    g_2.a.set(value)
                }
                resources.getValue(R.dimen.selector_disabled_alpha, value, true)
                // The dimen must be declared as a float, otherwise this throws.
                if (value.type != TypedValue.TYPE_FLOAT) {
                    throw Resources.NotFoundException("Resource ID #0x" + Integer.toHexString(R.dimen.selector_disabled_alpha) +
                            " type #0x" + Integer.toHexString(value.type) + " is not valid")
                }
                value.float
            }
        }
        this.alpha = alpha
        textView.isClickable = enabled
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Any selection change resets the alpha to 1, overriding the disabled alpha.
        this.alpha = 1f
        if (selected) {
            textView.setTextColor(a_2.b(context, R.color.selector_text_selected))
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_empty, 0)
            button.visibility = View.VISIBLE
        } else {
            // Unselecting restores the text given to bind.
            textView.text = this.text
            textView.setTextColor(a_2.b(context, R.color.selector_text_normal))
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown, 0)
            textView.compoundDrawables[2]?.setTint(a_2.b(context, R.color.selector_text_normal))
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
