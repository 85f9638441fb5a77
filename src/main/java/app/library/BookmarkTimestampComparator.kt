/*
 * Orders bookmarks newest first: timestamps 9 and 5 sort as 9, then 5.
 */
package app.library

import java.util.Comparator

class BookmarkTimestampComparator : Comparator<Bookmark> {
    override fun compare(lhs: Bookmark, rhs: Bookmark) = rhs.timestamp.compareTo(lhs.timestamp)
}
