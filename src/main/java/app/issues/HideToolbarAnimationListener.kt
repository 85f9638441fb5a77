/*
 * Listens to a hide animation on the toolbar, leaving it visible while the animation plays, then
 * setting it invisible and clearing the finished animation when it ends.
 */
package app.issues

import android.view.View
import android.view.animation.Animation
import cz.dornetix.ikiosek.IssueActivity

internal class HideToolbarAnimationListener(private val activity: IssueActivity) :
    Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        activity.toolBar.visibility = View.INVISIBLE
        // Smazat objekt animace
        activity.toolBar.clearAnimation()
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
