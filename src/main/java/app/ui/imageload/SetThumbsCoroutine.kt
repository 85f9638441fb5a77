/*
 * Sets the two thumbnail images of an issue page view from the given issue, the first view from
 * firstPage and the second from secondPage, each through its own loadThumbImage call.
 */
package app.ui.imageload

import cz.dornetix.ikiosek.ui.IssuePageView
import app.library.LibraryItem
import app.util.SupportUtils

suspend fun setThumbsCoroutine(issuePageView: IssuePageView, issue: LibraryItem, firstPage: Int, secondPage: Int) {
    // Thumbnails come from the memory cache when present; null clears the view.
    issuePageView.thumb1.setImageBitmap(SupportUtils.loadThumbImage(issue, firstPage))

    issuePageView.thumb2.setImageBitmap(SupportUtils.loadThumbImage(issue, secondPage))
}
