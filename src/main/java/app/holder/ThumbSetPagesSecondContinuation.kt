/*
 * Loads a page thumbnail into a shared reference and shows it in the holder's second image.
 */
package app.holder

import android.graphics.Bitmap
import app.library.LibraryItem
import app.util.SupportUtils
import kotlin.jvm.internal.Ref.ObjectRef

private suspend fun thumbSetPagesSecond(target: ObjectRef<Bitmap>, pageSource: LibraryItem, index: Int, holder: ThumbViewHolder, idx: Int) {
    target.element = SupportUtils.loadThumbImage(pageSource, index)
    // The bitmap loaded for index is shown only while the holder's boundPage equals idx; otherwise
    // it is kept in target only.
    if (holder.boundPage == idx) {
        holder.image2.setImageBitmap(target.element)
    }
}
