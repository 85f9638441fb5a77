/*
 * Sorts library items by purchase time, most recently bought first.
 */
package app.library

import java.util.Comparator

class ItemTimestampComparator : Comparator<LibraryItem> {
    override fun compare(lhs: LibraryItem, rhs: LibraryItem) = rhs.boughtTime.compareTo(lhs.boughtTime)
}
