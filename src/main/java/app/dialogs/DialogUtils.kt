/*
 * Shows a dialog from a builder after setting whether the user can cancel it.
 */
package app.dialogs

import androidx.appcompat.app.AlertDialog

object DialogUtils {
    fun show(builder: AlertDialog.Builder, cancelable: Boolean): AlertDialog = builder.setCancelable(cancelable).show()
}
