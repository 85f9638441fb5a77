/*
 * Sorts items most recently opened first; an item without info counts as time 0.
 */
package app.library

import java.util.Comparator

class ItemProgressComparator : Comparator<LibraryItem> {
    override fun compare(lhs: LibraryItem, rhs: LibraryItem) = (rhs.info?.openedTime ?: 0L).compareTo(lhs.info?.openedTime ?: 0L)
}
