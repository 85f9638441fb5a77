/*
 * Loads one page bitmap, then shows it in the view's first image slot, or recycles it through
 * IssuePageView if the view is locked once loading finishes.
 */
package app.ui.imageload

import cz.dornetix.ikiosek.App
import cz.dornetix.ikiosek.ui.IssuePageView
import app.library.LibraryItem

public suspend fun setImageCoroutine(issue: LibraryItem, pageNumber: Int, issuePageView: IssuePageView) {
    val imageBitmap = App.dataManager.loadImage(issue, pageNumber)
    if (!issuePageView.locked) {
        issuePageView.image1.setImageBitmap(imageBitmap)
        issuePageView.imageLoaded = true
        // imageLoaded is set even when the view is hidden.
        if (issuePageView.visible) {
            issuePageView.showImagePanel(true)
        }
    } else {
        IssuePageView.recycleBitmap(issuePageView, imageBitmap)
    }
}
