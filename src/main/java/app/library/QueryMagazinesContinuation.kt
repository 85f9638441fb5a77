/*
 * Returns the magazine refs whose slug contains the query with its diacritics removed, ignoring
 * case and keeping library order.
 */
package app.library

import app.analytics.UiUtils
import java.util.ArrayList

fun queryMagazines(query: String, library: Library): ArrayList<Magazine> {
    val normalized = UiUtils.removeDiacritics(query)
    val filtered = ArrayList<Magazine>()
    for(magazineRef in library.magazineRefs) {
        // An empty query matches every magazine.
        if (magazineRef.slug.contains(normalized, true)) {
            filtered.add(magazineRef)
        }
    }
    return filtered
}
