/*
 * Loads two page bitmaps in turn, then fills both image slots of the view, or recycles both if the
 * view is locked once loading ends.
 */
package app.ui.imageload

import cz.dornetix.ikiosek.App
import cz.dornetix.ikiosek.ui.IssuePageView
import app.library.LibraryItem

public suspend fun setImagesPairCoroutine(issue: LibraryItem, firstPage: Int, secondPage: Int, issuePageView: IssuePageView) {
    val imageBitmap1 = App.dataManager.loadImage(issue, firstPage)
    val imageBitmap2 = App.dataManager.loadImage(issue, secondPage)

    // Lock is checked once, after both loads finish.
    if (!issuePageView.locked) {
        issuePageView.image1.setImageBitmap(imageBitmap1)
        issuePageView.image2.setImageBitmap(imageBitmap2)
        issuePageView.imageLoaded = true
        if (issuePageView.visible) {
            issuePageView.showImagePanel(true)
        }
    } else {
        IssuePageView.recycleBitmap(issuePageView, imageBitmap1)

        IssuePageView.recycleBitmap(issuePageView, imageBitmap2)
    }
}
