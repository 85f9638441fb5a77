/*
 * Reads a bookmark file written by saveBookmark and decodes its stored JPEG, returning null if any
 * step throws.
 */
package app.library

import android.graphics.Bitmap
import cz.dornetix.ikiosek.App
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.util.zip.GZIPInputStream

suspend fun loadBookmarkBitmap(bookmark: Bookmark): Bitmap? {
    return try {
        val bookmarkDir = App.dataManager.getBookmarkDirectory(bookmark.id)
        var pageFile = File(bookmarkDir.absolutePath + File.separator + bookmark.page)
        val fis = FileInputStream(pageFile)
        val gzis = GZIPInputStream(fis)
        val dis = DataInputStream(gzis)

        // The header fields are read in the exact order saveBookmark writes them, which moves the
        // stream up to the image length.
        dis.readUnsignedShort()
        val id = dis.readUTF()
        val type = dis.readUnsignedByte()
        val provider = dis.readUTF()
        val title = dis.readUTF()
        val subtitle = dis.readUTF()
        val page = dis.readUnsignedShort()
        val width = dis.readUnsignedShort()
        val height = dis.readUnsignedShort()
        val time = dis.readLong()

        val length = dis.readInt()
        val jpeg = ByteArray(length)
        var count = 0
        var read = 0
        // A single read may return fewer bytes than asked: with length 5000, a first read of 4096
        // leaves 904 for the next call, and -1 at end of stream stops the loop.
        while (count < length && (dis.read(jpeg, count, length - count).also { read = it }) >= 0) {
            count += read
        }


        dis.close()
        App.dataManager.decodeBitmap(jpeg)
    } catch(e: Exception) {
        null
    }
}
