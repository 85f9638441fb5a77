/*
 * Runs the magazine query and then the item query for the same string on the IO dispatcher, one
 * after the other, and passes both results to the activity's adapter.
 */
package app.issues

import app.library.queryItems
import app.library.queryMagazines
import cz.dornetix.ikiosek.SearchActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Provede vyhledání časopisů a čísel na základě zadaného vyhledávacího řetězce.
 */
suspend fun runSearchQuery(activity: SearchActivity, query: String) {
    val magazinesToSet = withContext(Dispatchers.IO) { queryMagazines(query, activity.library) }
    val itemsToSet = withContext(Dispatchers.IO) { queryItems(query, activity.library) }

    activity.adapter.updateItems(false, magazinesToSet, itemsToSet)
}
