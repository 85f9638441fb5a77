/*
 * Writes one bookmark as a gzip-compressed file, named by its page number, inside the item's
 * bookmark directory; loadBookmark and loadBookmarkBitmap read this layout back.
 */
package app.library

import app.types.TypeResolver
import cz.dornetix.ikiosek.App
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.GZIPOutputStream

fun saveBookmark(bookmark: Bookmark, jpeg: ByteArray) {
    val bookmarkDir = App.dataManager.getBookmarkDirectory(bookmark.id)
    val pageFile = File(bookmarkDir.absolutePath + File.separator + bookmark.page)

    try {
        if(!bookmarkDir.exists()) {
            // mkdir creates only the last directory level, so the parent must already exist.
            bookmarkDir.mkdir()
        }
        val fos = FileOutputStream(pageFile)
        val gzos = GZIPOutputStream(fos)
        val dos = DataOutputStream(gzos)
        dos.writeShort(0)

        dos.writeUTF(bookmark.id)
        // Only the low 8 bits of the type code are stored.
        dos.writeByte(TypeResolver.typeCode(bookmark.type))
        dos.writeUTF(bookmark.provider)
        dos.writeUTF(bookmark.title)
        dos.writeUTF(bookmark.subtitle)
        // writeShort keeps only the low 16 bits, so a page of 65536 reads back as 0.
        dos.writeShort(bookmark.page)
        dos.writeShort(bookmark.width)
        dos.writeShort(bookmark.height)
        dos.writeLong(bookmark.timestamp)
        dos.writeInt(jpeg.size)
        dos.write(jpeg)

        dos.flush()
        dos.close()
    } catch (e: Exception) {
        // Write errors are ignored
    }
}
