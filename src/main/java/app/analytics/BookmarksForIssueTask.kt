/*
 * Loads every bookmark file in an item's "b" directory, one file at a time on the IO dispatcher,
 * and returns them in the order listFiles gives. A missing or unlistable directory gives null, and
 * files for which loadBookmark returns null are skipped.
 */
package app.analytics

import app.library.Bookmark
import app.library.LibraryItem
import app.library.loadBookmark
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookmarksForIssueTask(
    private val manager: DataManager,
    private val issue: LibraryItem
) {
    suspend fun invoke(): ArrayList<Bookmark>? {
        val dir = manager.getBookmarkDirectory(issue.id)
        if (!dir.exists()) return null
        val files = dir.listFiles() ?: return null
        val bookmarks = ArrayList<Bookmark>()
        for (file in files) {
            val loaded = withContext(Dispatchers.IO) {
                loadBookmark(file)
            }
            if (loaded != null) bookmarks.add(loaded)
        }
        return bookmarks
    }
}
