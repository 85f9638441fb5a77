/*
 * Listens to a hide animation on the recycler view, leaving it visible while the animation plays,
 * then setting it invisible and clearing the finished animation once it ends.
 */
package app.issues

import android.view.View
import android.view.animation.Animation
import cz.dornetix.ikiosek.IssueActivity

internal class HideRecyclerAnimationListener(private val activity: IssueActivity) :
    Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        activity.recyclerView.visibility = View.INVISIBLE
        // Smazat objekt animace
        activity.recyclerView.clearAnimation()
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
