/*
 * Loads one page thumbnail into a shared reference and shows it in the holder's first image.
 */
package app.holder

import android.graphics.Bitmap
import app.library.LibraryItem
import app.util.SupportUtils
import kotlin.jvm.internal.Ref.ObjectRef

private suspend fun thumbSetPagesFirst(target: ObjectRef<Bitmap>, pageSource: LibraryItem, index: Int, holder: ThumbViewHolder) {
    target.element = SupportUtils.loadThumbImage(pageSource, index)
    // If the holder was bound to another page meanwhile, the bitmap stays in target but is not
    // shown.
    if (holder.boundPage == index) {
        holder.image1.setImageBitmap(target.element)
    }
}
