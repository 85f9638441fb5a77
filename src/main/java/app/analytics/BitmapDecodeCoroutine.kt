/*
 * Decodes the bytes into an RGB_565 bitmap at full size, with no scaling or subsampling, and
 * stores it in holder. Bytes that cannot be decoded leave null there.
 */
package app.analytics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.jvm.internal.Ref.ObjectRef

internal fun bitmapDecodeCoroutine(holder: ObjectRef<Bitmap>, bytes: ByteArray) {
    val options = BitmapFactory.Options()
    val size = options.let { it.inPreferredConfig = Bitmap.Config.RGB_565; it }
        .let { it.inScaled = false; it }
        .let { it.inSampleSize = 1; it }
    holder.element = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, size)
}
