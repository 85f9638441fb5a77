/*
 * Returns the library items whose sort title or subtitle contains the query with its diacritics
 * removed, ignoring case and keeping library order.
 */
package app.library

import app.analytics.UiUtils
import java.util.ArrayList

fun queryItems(query: String, library: Library): ArrayList<LibraryItem> {
    val normalized = UiUtils.removeDiacritics(query)
    val filtered = ArrayList<LibraryItem>()
    for(item in library.items) {
        // An empty query matches every item.
        if (item.sortTitle.contains(normalized, true) || item.sortSubtitle.contains(normalized, true)) {
            filtered.add(item)
        }
    }
    return filtered
}
