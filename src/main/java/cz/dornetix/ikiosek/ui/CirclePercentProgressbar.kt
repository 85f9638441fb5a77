/*
 * Draws a circular progress ring: a full background circle, then a fill arc clockwise from the top
 * whose sweep is progress times 360 degrees, where progress runs from 0 to 1. setup must run
 * before drawing because it creates the paint and arc bounds. setProgress either steps the value
 * over a 250 ms ProgressAnimation or sets it at once, and both paths end in applyProgress, which
 * writes the optional label as a whole percent and redraws.
 */
package cz.dornetix.ikiosek.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation
import android.widget.TextView

import androidx.core.content.ContextCompat

import cz.dornetix.ikiosek.R

class CirclePercentProgressbar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var paint: Paint? = null
    private var label: TextView? = null
    private var arcBounds: RectF? = null
    private var progressBgColor = 0
    private var progressFillColor = 0
    var progress = DEFAULT_VALUE.toFloat()
        private set

    /**
     * Needs layout params to be set already, as it makes the view square by writing their width
     * and height.
     */
    fun setup(label: TextView?, width: Int) {
        this.label = label
        layoutParams.width = width
        layoutParams.height = width
        val strokeWidth = resources.getDimension(R.dimen.circle_percent_progress_stroke)
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.strokeWidth = strokeWidth
            style = Paint.Style.STROKE
        }
        progressBgColor = ContextCompat.getColor(context, R.color.circle_percent_progress_bg)
        progressFillColor = ContextCompat.getColor(context, R.color.circle_percent_progress_fill)
        val arcEnd = width - strokeWidth
        // Insets the arc by the stroke width: width 100 and stroke 8 give bounds from 8 to 92.
        arcBounds = RectF(strokeWidth, strokeWidth, arcEnd, arcEnd)
    }

    fun setProgress(progress: Float, animated: Boolean = true) {
        if (animated) {
            val animation = ProgressAnimation(this, progress)
            startAnimation(animation)
        } else {
            applyProgress(progress)
        }
    }

    fun applyProgress(value: Float) {
        progress = value
        label?.let {
            // The percent is truncated: 0.456 shows as 45.
            val text = it.resources.getString(R.string.percent_value, (value * 100).toInt())
            it.text = text
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Reduces to progress * 360: 0.25 gives a 90 degree arc from 12 o'clock to 3 o'clock.
        val sweep = 100 * progress * 360.0f / 100.0f
        paint?.let {
            it.color = progressBgColor
            canvas.drawArc(arcBounds!!, -90.0f, 360.0f, false, it)
            it.color = progressFillColor
            canvas.drawArc(arcBounds!!, -90.0f, sweep, false, it)
        }
    }

    class ProgressAnimation(private val progressbar: CirclePercentProgressbar, private val targetProgress: Float) : Animation() {

        /**
         * Read when the animation is created, so a new animation started mid-run continues from
         * the value then shown.
         */
        private val startProgress: Float = progressbar.progress

        init {
            duration = 250
            interpolator = LinearInterpolator()
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            super.applyTransformation(interpolatedTime, t)
            val value = interpolator.getInterpolation(interpolatedTime)
            // Start 0.2, target 0.6, halfway through gives 0.4.
            val progress = (targetProgress - startProgress) * value + startProgress
            progressbar.applyProgress(progress)
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
