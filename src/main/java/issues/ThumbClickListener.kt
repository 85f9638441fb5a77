/*
 * Click listener for one thumbnail cell that reports its page as the activity result and finishes.
 */
package issues

import android.app.Activity
import android.view.View

/**
 * Returns the tapped page to the reader as result code page + 1 and closes the thumbnail grid.
 */
class ThumbClickListener(private val activity: Activity, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Example: position 0 sets result 1, so page 0 never gives result code 0, which is
        // RESULT_CANCELED.
        activity.setResult(position + 1)
        activity.finish()
    }
}
