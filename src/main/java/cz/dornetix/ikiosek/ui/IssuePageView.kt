package cz.dornetix.ikiosek.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import cz.dornetix.ikiosek.R
import e.f_2
import i2.b_2
import tc.y_2
import vc.h_2

/**
 * View for one issue page: a thumbnail panel shown until the full image is loaded and the page is
 * visible, then the image panel.
 */
class IssuePageView : b_2 {
    var imageLoaded = false
    var locked = false
    private var visible = false
    //cached views
    lateinit var imagePanel: View
    lateinit var thumbPanel: View
    lateinit var image1: ImageView
    lateinit var image2: ImageView
    lateinit var thumb1: ImageView
    lateinit var thumb2: ImageView
    val dataSource: y_2 = f_2.c(h_2.a)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        val prefs = context.getSharedPreferences("ikiosek", 0)
        val level = prefs.getInt("8", 4)
        // Zoom grows by 0.5 per level; the default level 4 gives (100 + 200) / 100 = 3.0.
        val zoom = (100 + level * 50).toFloat() / 100
        // controller settings
        with(controller.X) {
            i = 6f
            j = zoom
            r = true
            t = true
            w = true
            u = false
            v = false
            l = 0f
            m = 0f
            k = 2f
            n = false
            p = 3
            o = 17
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        thumbPanel = findViewById(R.id.thumb_panel)
        imagePanel = findViewById(R.id.image_panel)
        image1 = findViewById(R.id.image1)
        image2 = findViewById(R.id.image2)
        thumb1 = findViewById(R.id.thumb1)
        thumb2 = findViewById(R.id.thumb2)
        // The image panel stays hidden until showImagePanel makes it visible.
        imagePanel.visibility = View.INVISIBLE
    }

    fun getImage(): Bitmap? {
        // Null when there is no drawable or it is not bitmap-backed.
        return (image1.drawable as? BitmapDrawable)?.bitmap
    }

    fun setVisible(visible: Boolean) {
        // Locked pages ignore visibility changes, and repeating the current state does nothing.
        if (this.locked || this.visible == visible) {
            return
        }
        this.visible = visible
        if (visible) {
            // An image that has not loaded yet is shown later via showImagePanel.
            if (imageLoaded) {
                showImagePanel(false)
            }
        } else {
            imagePanel.visibility = View.INVISIBLE
            thumbPanel.visibility = View.VISIBLE
        }
    }

    fun showImagePanel(animate: Boolean) {
        if (animate) {
            val fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
            fadeIn.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                // The thumbnail is removed only after the fade ends, so it stays behind the fading
                // image.
                override fun onAnimationEnd(animation: Animation) {
                    thumbPanel.visibility = View.GONE
                }
                override fun onAnimationRepeat(animation: Animation) {}
            })
            imagePanel.visibility = View.VISIBLE
            imagePanel.startAnimation(fadeIn)
        } else {
            thumbPanel.visibility = View.GONE
            imagePanel.visibility = View.VISIBLE
        }
    }

    fun clearImage(imageView: ImageView) {
        if (imageView.drawable != null) {
            // Keep the drawable before detaching it, so its bitmap is recycled only once the view
            // no longer draws it.
            val drawable = imageView.drawable
            imageView.setImageBitmap(null)
            val bitmap = (drawable as? BitmapDrawable)?.bitmap
            recycleBitmap(this, bitmap)
        }
    }

    companion object {
        @JvmStatic
        fun recycleBitmap(imageView: IssuePageView, bitmap: Bitmap?): Boolean {
            // Returns true only when this call recycled the bitmap; null or already recycled
            // bitmaps give false.
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
                return true
            }
            return false
        }
    }
}
