package app.issues

import app.analytics.Analytics
import cz.dornetix.ikiosek.IssueActivity

/**
 * Asynchronní pomocná funkce pro odebrání záložky ze seznamu oblíbených stránek.
 */
suspend fun removeBookmark(activity: IssueActivity, page: Int) {
    // Odebrat bookmark i z parts seznamu
    var part = activity.issue.findPart(page)
    if (part != null) {
        activity.issue.removePart(page)
        // Each removed part is reported to analytics with the current spread mode.
        Analytics.logBookmarkRemove(part, activity.isSpread)
    }
    // Pokud je rozprostřeno, je nutné odebrat i bookmark následující stránky
    if (activity.isSpread && (page > 0 && page + 1 < activity.itemInfo.pageCount)) {
        part = activity.issue.findPart(page + 1)
        if (part != null) {
            activity.issue.removePart(page + 1)
            Analytics.logBookmarkRemove(part, activity.isSpread)
        }
    }

    activity.invalidateOptionsMenu()
    // Odstranění pending stavu
    val thumbPosition = activity.pagerPosition(page)
    activity.thumbsAdapter.refreshItem(thumbPosition)
    activity.bookmarkPending = false
}
