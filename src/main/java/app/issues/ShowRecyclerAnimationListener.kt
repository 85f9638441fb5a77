/*
 * Listens to a show animation on the recycler view, making it visible as soon as the animation
 * starts so the motion can be seen, and clears the animation when it ends.
 */
package app.issues

import android.view.View
import android.view.animation.Animation
import cz.dornetix.ikiosek.IssueActivity

internal class ShowRecyclerAnimationListener(private val activity: IssueActivity) :
    Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
        activity.recyclerView.visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animation: Animation) {
        // Smazat objekt animace
        activity.recyclerView.clearAnimation()
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
