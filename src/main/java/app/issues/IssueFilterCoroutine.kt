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
    yearFilter: Int?,
    monthFilter: Int?,
    activity: IssueListActivity
): ArrayList<LibraryItem> {
    // With no filter set, activity.allItems itself is returned, not a copy.
    if (filter == null && yearFilter == null && monthFilter == null) {
        // Když není zadán žádný filtr, můžeme jednoduše vrátit stejný shelf
        return activity.allItems
    }

    // Nejdříve filtrování časopisů
    val result = ArrayList<LibraryItem>()
    // Every filter that is set must match. With yearFilter 2020 and monthFilter 3, only items
    // with publishYear 2020 and publishMonth 3 of the chosen magazine remain.
    for (item in activity.allItems) {
        if (filter != null && !item.magazine.sameIdAs(filter)) {
            continue
        }
        // Filtrovat dle roku vydání
        if (yearFilter != null) {
            if (item.publishYear != yearFilter) {
                continue
            }
        }
        // Filtrovat dle měsíce
        if (monthFilter != null) {
            if (item.publishMonth != monthFilter) {
                continue
            }
        }
        result.add(item)
    }
    return result
}
