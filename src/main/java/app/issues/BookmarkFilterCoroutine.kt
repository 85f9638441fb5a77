package app.issues

import app.library.Bookmark
import app.library.Magazine
import cz.dornetix.ikiosek.BookmarkListActivity

/**
 * Provede filtrování záložek na základě aktuálně definovaného filtru časopisu, roku a měsíce.
 *
 * Pokud není nastaven žádný filtr, vrátí se původní seznam záložek.
 */
suspend fun filterBookmarks(
    filter: Magazine?,
    categoryFilter: Int?,
    stateFilter: Int?,
    activity: BookmarkListActivity
): ArrayList<Bookmark> {
    val filterStart = System.currentTimeMillis()

    // With no filter set, the activity's own list is returned, not a copy, so changes to the
    // result also change activity.bookmarks.
    if (filter == null && categoryFilter == null && stateFilter == null) {
        // Když není zadán žádný filtr, můžeme jednoduše vrátit stejný shelf
        return activity.bookmarks
    }

    // Filtrování záložek dle časopisu
    val result = ArrayList<Bookmark>()
    for (item in activity.bookmarks) {
        val libItem = activity.library.findItem(item.id)
        val magazine = libItem?.magazine
        if (filter != null) {
            // A bookmark with no library item or magazine compares as a null id here.
            if (magazine?.id != filter.id) {
                continue
            }
        }
        // Rok a měsíc vydání čísla se záložkou
        if (categoryFilter != null && libItem?.publishYear != categoryFilter) continue
        if (stateFilter != null && libItem?.publishMonth != stateFilter) continue
        result.add(item)
    }
    return result
}
