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
    yearFilter: Int?,
    monthFilter: Int?,
    activity: BookmarkListActivity
): ArrayList<Bookmark> {
    // With no filter set, the activity's own list is returned, not a copy, so changes to the
    // result also change activity.bookmarks.
    if (filter == null && yearFilter == null && monthFilter == null) {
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
        if (yearFilter != null && libItem?.publishYear != yearFilter) continue
        if (monthFilter != null && libItem?.publishMonth != monthFilter) continue
        result.add(item)
    }
    return result
}
