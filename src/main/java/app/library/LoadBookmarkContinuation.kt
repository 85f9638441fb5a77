/*
 * Rebuilds a Bookmark from the header that saveBookmark writes and leaves the image bytes after it
 * unread; any failure returns null.
 */
package app.library

import app.types.TypeResolver
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.util.zip.GZIPInputStream

fun loadBookmark(file: File): Bookmark? {
    return try {
        val fis = FileInputStream(file)
        val gzis = GZIPInputStream(fis)
        val dis = DataInputStream(gzis)

        // Skips the leading short, which saveBookmark writes as 0.
        dis.readUnsignedShort()
        val id = dis.readUTF()
        // saveBookmark writes the type's code, which codes() maps back to the type
        val type = TypeResolver.codes()[dis.readUnsignedByte()]
        val provider = dis.readUTF()
        val title = dis.readUTF()
        val subtitle = dis.readUTF()
        // Page, width and height are read as unsigned values, so they range from 0 to 65535.
        val page = dis.readUnsignedShort()
        val width = dis.readUnsignedShort()
        val height = dis.readUnsignedShort()
        val time = dis.readLong()

        dis.close()
        Bookmark(id, type, provider, title, subtitle, page, width, height, time)
    } catch(e: Exception) {
        null
    }
}
