/*
 * Lets a dialog button reuse a view click listener; the listener always gets null as its view, and
 * a null listener ignores the tap.
 */
package analytics

import android.content.DialogInterface
import android.view.View

/**
 * Dialog button that hands the click on to a view click listener.
 */
class UpdateClickListener(private val listener: View.OnClickListener?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        listener?.onClick(null)
    }
}
