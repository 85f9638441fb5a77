/*
 * Fills in the holder's aspect ratio after a cover load, only when the given ratio is NaN: the
 * bitmap's height/width, or 1.4 on failure.
 */
package app.holder

import android.graphics.Bitmap
import android.widget.ImageView
import app.data.ImageLoader

class ImageLoadCallback(
    val ratio: Float,
    val holder: IssueSearchViewHolder
) : ImageLoader.LoadListener {

    override fun onLoadComplete(bitmap: Bitmap, view: ImageView?) {
        if (ratio.isNaN()) {
            holder.setAspectRatio(bitmap.height.toFloat() / bitmap.width)
        }
    }

    override fun onLoadFailed(view: ImageView?) {
        if (ratio.isNaN()) {
            holder.setAspectRatio(1.4f)
        }
    }
}
