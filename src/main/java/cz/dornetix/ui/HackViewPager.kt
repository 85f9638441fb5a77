/*
 * ViewPager whose touch handlers catch IllegalArgumentException and report the event as not
 * handled.
 */
package cz.dornetix.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager that ignores the "pointerIndex out of range" IllegalArgumentException a multi-touch
 * gesture on a zoomable page can throw.
 */
class HackViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = try {
        super.onInterceptTouchEvent(ev)
    } catch (e: IllegalArgumentException) {
        // Returning false means the touch is not intercepted, so it goes on to the child page.
        false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean = try {
        super.onTouchEvent(ev)
    } catch (e: IllegalArgumentException) {
        // Returning false tells the parent that this event was not consumed.
        false
    }
}
