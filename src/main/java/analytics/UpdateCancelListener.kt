package analytics

import android.content.DialogInterface
import android.view.View

/**
 * Dialog button that only closes the dialog, then runs the optional view click listener.
 */
class UpdateCancelListener(private val listener: View.OnClickListener?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        listener?.onClick(null)
    }
}
