package app.library

import java.util.Comparator

class BookmarkTimestampComparator<T : Comparable<*>?> : Comparator<Bookmark> {
    override fun compare(lhs: Bookmark, rhs: Bookmark) = rhs.timestamp.compareTo(lhs.timestamp)
}
