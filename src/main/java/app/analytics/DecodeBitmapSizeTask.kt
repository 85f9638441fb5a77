/*
 * Reads an image's width and height from its header alone using inJustDecodeBounds, and stores
 * them in target; bytes that cannot be decoded give -1 for both.
 */
package app.analytics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import kotlin.jvm.internal.Ref

class DecodeBitmapSizeTask(
    private val bytes: ByteArray,
    private val target: Ref.ObjectRef<Size?>
) {
    fun invoke() {
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.RGB_565
        options.inScaled = false
        options.inSampleSize = 1
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        target.element = Size(options.outWidth, options.outHeight)
    }
}
