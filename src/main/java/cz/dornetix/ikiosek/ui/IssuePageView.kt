/*
 * Hosts a zoomable, pannable page with two stacked panels: a thumbnail panel shown first, and an
 * image panel kept invisible until an image is ready. The init block sets gesture limits from a
 * stored preference. onFinishInflate caches the child views, and the suspend load functions pass
 * this view to external image-loading helpers. setVisible and showImagePanel swap the panels:
 * locked freezes their state, and imageLoaded decides whether becoming visible reveals the image.
 * clearImage detaches a bitmap from a view and then recycles it.
 */
package cz.dornetix.ikiosek.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import cz.dornetix.ikiosek.R
import app.library.LibraryItem
import app.ui.imageload.setImageCoroutine
import app.ui.imageload.setThumbsCoroutine
import app.ui.imageload.setImagesPairCoroutine
import app.util.SupportUtils
import com.alexvasilkov.gestures.Settings
import com.alexvasilkov.gestures.views.GestureFrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class IssuePageView : GestureFrameLayout {
    /**
     * Checked by setVisible: the image panel is revealed on becoming visible only when this is
     * true.
     */
    var imageLoaded = false
    /**
     * While true, setVisible ignores every call, so the panels keep their current state.
     */
    var locked = false
    var visible = false
        /**
         * Written only through setVisible, which compares against it to skip repeated calls.
         */
        private set
    //cached views
    lateinit var imagePanel: View
    lateinit var thumbPanel: View
    lateinit var image1: ImageView
    lateinit var image2: ImageView
    lateinit var thumb1: ImageView
    lateinit var thumb2: ImageView
    /**
     * Runs on the main dispatcher, so work launched in it may touch these views.
     */
    val scope = CoroutineScope(Dispatchers.Main)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        val prefs = context.getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
        val level = prefs.getInt("8", 4)
        // The default level 4 gives (100 + 4 * 50) / 100 = 3.0 as the double-tap zoom, and each
        // level step adds 0.5.
        val zoom = (100 + level * 50).toFloat() / 100
        // controller settings
        with(controller.settings) {
            setMaxZoom(6f)
            setDoubleTapZoom(zoom)
            setPanEnabled(true)
            setZoomEnabled(true)
            setDoubleTapEnabled(true)
            setRotationEnabled(false)
            setRestrictRotation(false)
            setOverscrollDistance(0f, 0f)
            setOverzoomFactor(2f)
            setFillViewport(false)
            setFitMethod(Settings.Fit.INSIDE)
            setGravity(Gravity.CENTER)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // All six children must exist in the inflated layout. The lateinit fields are unset until
        // this point, so other methods must not run earlier.
        thumbPanel = findViewById(R.id.thumb_panel)
        imagePanel = findViewById(R.id.image_panel)
        image1 = findViewById(R.id.image1)
        image2 = findViewById(R.id.image2)
        thumb1 = findViewById(R.id.thumb1)
        thumb2 = findViewById(R.id.thumb2)
        // With the image panel invisible, the thumbnail shows until showImagePanel runs.
        imagePanel.visibility = View.INVISIBLE
    }

    fun getImage(): Bitmap? {
        // Reads only the first image. Returns null if it has no drawable or its drawable is not a
        // BitmapDrawable.
        return (image1.drawable as? BitmapDrawable)?.bitmap
    }

    suspend fun loadThumb(issue: LibraryItem, page: Int) = thumb1.setImageBitmap(SupportUtils.loadThumbImage(issue, page))

    suspend fun loadThumbs(issue: LibraryItem, first: Int, second: Int) = setThumbsCoroutine(this, issue, first, second)

    suspend fun loadImage(issue: LibraryItem, page: Int) = setImageCoroutine(issue, page, this)

    suspend fun loadImages(issue: LibraryItem, first: Int, second: Int) = setImagesPairCoroutine(issue, first, second, this)

    fun setVisible(visible: Boolean) {
        if (this.locked || this.visible == visible) {
            return
        }
        this.visible = visible
        // Without a loaded image nothing changes, so the thumbnail stays up.
        if (visible) {
            if (imageLoaded) {
                showImagePanel(false)
            }
        } else {
            // Hiding puts the thumbnail panel back, ready for the next reveal.
            imagePanel.visibility = View.INVISIBLE
            thumbPanel.visibility = View.VISIBLE
        }
    }

    fun showImagePanel(animate: Boolean) {
        if (animate) {
            val fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
            fadeIn.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                // The thumbnail stays under the fading image and is removed only when the fade
                // ends.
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
            val drawable = imageView.drawable
            // The view drops the drawable before its bitmap is recycled, because drawing a
            // recycled bitmap throws.
            imageView.setImageBitmap(null)
            // A drawable that is not a bitmap gives null here, so nothing is recycled.
            val bitmap = (drawable as? BitmapDrawable)?.bitmap
            recycleBitmap(this, bitmap)
        }
    }

    companion object {
        @JvmStatic
        fun recycleBitmap(pageView: IssuePageView, bitmap: Bitmap?): Boolean {
            // Returns true only when this call recycled the bitmap. A null or already recycled
            // bitmap returns false, so repeated calls are harmless.
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
                return true
            }
            return false
        }
    }
}
