package app.issues

import app.library.LibraryItem
import app.library.Magazine
import cz.dornetix.ikiosek.IssueListActivity

/**
 * Provede filtrování čísel na základě aktuálně definovaného filtru.
 *
 * Pokud není nastaven žádný filtr, vrátí se původní seznam všech čísel.
 */
suspend fun filterIssues(
    filter: Magazine?,
    categoryFilter: Int?,
    stateFilter: Int?,
    activity: IssueListActivity
): ArrayList<LibraryItem> {
    val filterStart = System.currentTimeMillis()

    // With no filter set, activity.allItems itself is returned, not a copy.
    if (filter == null && categoryFilter == null && stateFilter == null) {
        // Když není zadán žádný filtr, můžeme jednoduše vrátit stejný shelf
        return activity.allItems
    }

    // Nejdříve filtrování časopisů
    val result = ArrayList<LibraryItem>()
    // Every filter that is set must match. With categoryFilter 2020 and stateFilter 3, only items
    // with publishYear 2020 and publishMonth 3 of the chosen magazine remain.
    for (item in activity.allItems) {
        if (filter != null && !item.magazine.sameIdAs(filter)) {
            continue
        }
        // Filtrovat dle roku vydání
        if (categoryFilter != null) {
            if (item.publishYear != categoryFilter) {
                continue
            }
        }
        // Filtrovat dle měsíce
        if (stateFilter != null) {
            if (item.publishMonth != stateFilter) {
                continue
            }
        }
        result.add(item)
    }
    return result
}
