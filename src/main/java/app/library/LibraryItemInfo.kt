/*
 * Persists the reading state of one library item as two small binary files in the item's
 * directory: "0" holds the full record and "00" holds only a newer page index. load reads "0" and
 * then lets "00" override pageIndex. savePageIndex writes just "00" for cheap page updates. save
 * writes the full record and then deletes "00", so a stale override cannot win on the next load.
 * All three run on the IO dispatcher, return false when the item directory is missing, and report
 * I/O errors only through the returned flag.
 */
package app.library

import cz.dornetix.ikiosek.App
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LibraryItemInfo(
    @JvmField val libraryId: String
)
{
    @JvmField var createdTime: Long = 0L
    @JvmField var openedTime: Long = 0L
    @JvmField var readTime: Long = 0L
    @JvmField var downloadedSize: Long = 0L
    @JvmField var pageCount: Int = 0
    @JvmField var pageIndex: Int = 0
    @JvmField var coverWidth: Int = 0
    @JvmField var coverHeight: Int = 0


    /**
     * Returns true only when "0" was read completely; a present "00" on its own still updates
     * pageIndex but leaves the result false. A truncated file throws part way, so fields read
     * before the error keep their new values while the result stays false.
     */
    suspend fun load() : Boolean {
        var loaded = false
        try {
            withContext(Dispatchers.IO) {

                val dir: File = App.dataManager().getItemDirectory(libraryId)
                if (dir.exists()) {
                    var file: File = File(dir.absolutePath + File.separator + "0")
                    if (file.exists()) {
                        val input = DataInputStream(FileInputStream(file))
                        // Layout of "0": an unsigned short version that is read but never checked,
                        // then four longs and four unsigned shorts, 42 bytes in all.
                        var version: Int = input.readUnsignedShort()
                        createdTime = input.readLong()
                        openedTime = input.readLong()
                        readTime = input.readLong()
                        downloadedSize = input.readLong()
                        // These come back in the range 0 to 65535. Because save writes only the
                        // low 16 bits, a pageCount of 70000 would read back as 4464.
                        pageCount = input.readUnsignedShort()
                        pageIndex = input.readUnsignedShort()
                        coverWidth = input.readUnsignedShort()
                        coverHeight = input.readUnsignedShort()

                        input.close()
                        loaded = true
                    }
                    file = File(dir.absolutePath + File.separator + "00")
                    if (file.exists()) {
                        val input = DataInputStream(FileInputStream(file))
                        var version: Int = input.readUnsignedShort()
                        pageIndex = input.readUnsignedShort()
                        input.close()
                    }
                }
            }
        }
        catch (exception: Exception) {
            // do nothing
        }
        return loaded
    }


    /**
     * Writes only when the item directory already exists; nothing here creates it.
     */
    suspend fun save() : Boolean {
        var saved: Boolean = false
        try {
            withContext(Dispatchers.IO) {
                val dir: File = App.dataManager().getItemDirectory(libraryId)
                if (dir.exists()) {
                    var file: File = File(dir.absolutePath + File.separator + "0")
                    val output: DataOutputStream = DataOutputStream(FileOutputStream(file))
                    // Version 0 is written first; load reads it back but ignores the value.
                    output.writeShort(0)
                    output.writeLong(createdTime)
                    output.writeLong(openedTime)
                    output.writeLong(readTime)
                    output.writeLong(downloadedSize)
                    output.writeShort(pageCount)
                    output.writeShort(pageIndex)
                    output.writeShort(coverWidth)
                    output.writeShort(coverHeight)
                    output.flush()
                    output.close()
                    saved = true

                    // Deleted after the full write because pageIndex now lives in "0"; a leftover
                    // "00" would override it on the next load.
                    file = File(dir.absolutePath + File.separator + "00")
                    if (file.exists()) {
                        file.delete()
                    }
                }
            }
        }
        catch (exception: Exception) {
            // do nothing
        }
        return saved
    }


    /**
     * Writes only the 4-byte "00" file (version 0, then pageIndex) and leaves "0" untouched, so
     * frequent page turns do not rewrite the whole record.
     */
    suspend fun savePageIndex(): Boolean {
        var saved: Boolean = false
        try {
            withContext(Dispatchers.IO) {
                val dir: File = App.dataManager().getItemDirectory(libraryId)
                if (dir.exists()) {
                    var file: File = File(dir.absolutePath + File.separator + "00")
                    val output: DataOutputStream = DataOutputStream(FileOutputStream(file))
                    output.writeShort(0)
                    output.writeShort(pageIndex)
                    output.flush()
                    output.close()
                    saved = true
                }
            }
        }
        catch (exception: Exception) {
            // do nothing
        }
        return saved
    }
}
