/*
 * Shrinks a page to a JPEG thumbnail, builds a bookmark for it and writes both to storage on the
 * IO dispatcher before returning the bookmark.
 */
package app.library

import android.graphics.Bitmap
import app.data.ImageLoader
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createBookmark(page: Bitmap, item: LibraryItem, pageNum: Int): Bookmark {
    // Caps the width at 400 px without enlarging: a page 1600 wide gives 0.25, a page 300 wide
    // gives 1.
    val ratio = min(400F / page.width, 1F)
    val bmp = ImageLoader.scaleBitmap(page, ratio)
    val out = ByteArrayOutputStream()
    bmp.compress(Bitmap.CompressFormat.JPEG, 60, out)
    val bytes = out.toByteArray()
    val bookmark = Bookmark(item.id, item.type, item.provider, item.title, item.subtitle, pageNum, bmp.width, bmp.height, System.currentTimeMillis())
    withContext(Dispatchers.IO) {
        saveBookmark(bookmark, bytes)
    }
    return bookmark
}
