/*
 * Adds a bookmark for one page of the open issue. It takes that page's bitmap from the pager child
 * whose tag equals the page's pager position, and builds the bookmark on the IO dispatcher. The
 * bookmark is then appended to the issue's parts and, unless an equal one is already listed, added
 * to the library's bookmark list, which is kept in date order. After logging an analytics event,
 * it clears the activity's pending bookmark flag and refreshes that thumbnail; the early exit for
 * a page that is not loaded does the same.
 */
package app.issues

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Toast
import app.analytics.Analytics
import app.library.Bookmark
import app.library.Library
import app.library.createBookmark
import com.google.firebase.analytics.FirebaseAnalytics
import cz.dornetix.ikiosek.App
import cz.dornetix.ikiosek.IssueActivity
import cz.dornetix.ikiosek.ui.IssuePageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asynchronní pomocná funkce pro přidání nové záložky.
 */
suspend fun addBookmark(activity: IssueActivity, page: Int) {
    // Najdeme stránku, kterou chceme přidat do záložek, pokud je aktuálně načtená ve viewPageru
    val thumbPosition = activity.pagerPosition(page)
    var bitmap: Bitmap? = null
    // Only pages currently attached as children of the pager can be found, so a page the pager has
    // not created leaves bitmap null.
    for (i in 0 until activity.viewPager.childCount) {
        val issuePageView = activity.viewPager.getChildAt(i)
        if (issuePageView is IssuePageView) {
            if (issuePageView.tag == thumbPosition) {
                bitmap = issuePageView.getImage()
                break
            }
        }
    }
    // Without an image no bookmark can be built, so the user is told the page is not ready and the
    // pending state is undone just as on success.
    if (bitmap == null) {
        Toast.makeText(activity, "Strana není připravena", Toast.LENGTH_SHORT).show()
        // Odstranění pending stavu
        activity.thumbsAdapter.refreshItem(thumbPosition)
        activity.bookmarkPending = false
        return
    }
    val issue = activity.issue
    // Only createBookmark runs on the IO dispatcher; the view, adapter and list work below stays
    // on the caller's context.
    val bookmark = withContext(Dispatchers.IO) { createBookmark(bitmap, issue, page) }

    // Přidat bookmark i do parts seznamu
    val bookmarkIssue = activity.issue
    if (bookmarkIssue.parts == null) {
        bookmarkIssue.parts = ArrayList<Bookmark>()
    }
    // Parts receives the bookmark unconditionally; only the library list below is checked for an
    // equal entry.
    bookmarkIssue.parts?.add(bookmark)
    // Přidat do seznamu záložek v knihovně
    val library = App.instance.library
    val bookmarks = library.bookmarks
    var exists = false
    // Matching uses isSameAs, and the first match ends the scan.
    for (item in bookmarks) {
        if (item.isSameAs(bookmark)) {
            exists = true
            break
        }
    }
    if (!exists) {
        bookmarks.add(bookmark)
        // A one-element list is already ordered, so sorting is skipped.
        if (bookmarks.size > 1) {
            bookmarks.sortWith(Library.BookmarkDateComparator())
        }
        library.bookmarks = bookmarks
    }
    // Asks Android to rebuild the options menu so it reflects the added bookmark.
    activity.invalidateOptionsMenu()

    // Logování akce pomocí Firebase
    val isSpread = activity.isSpread
    val params = Bundle()
    params.putString("issue_id", bookmark.id)
    params.putString("issue_title", bookmark.title)
    params.putString("issue_subtitle", bookmark.subtitle)
    params.putInt("issue_page", bookmark.page)
    // Orientation comes from isSpread: spread view is reported as landscape, single-page view as
    // portrait.
    params.putString(
        "app_screen_orientation",
        if (isSpread) "landscape" else "portrait"
    )
    FirebaseAnalytics.getInstance(Analytics.applicationContext)
        .logEvent("library_issue_bookmarkAdd", params)

    // Odstranění pending stavu
    activity.thumbsAdapter.refreshItem(thumbPosition)
    activity.bookmarkPending = false
}
