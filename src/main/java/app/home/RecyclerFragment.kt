/*
 * Base fragment for a swipe-to-refresh list with an overlay empty view that shows either a
 * progress bar, or a message with an image and an optional retry button. onCreateView inflates the
 * layout and binds the lateinit view fields, so every method touching them except
 * setRefreshEnabled must run after it. Subclasses supply reloading through onReloadData, which
 * onResume calls with an automatic refresh type once the last refresh is over an hour old and
 * nothing is loading. lastRefreshTime and messageShown survive recreation through the saved state
 * bundle.
 */
package app.home

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.analytics.Analytics
import app.listeners.FeedbackClickListener
import cz.dornetix.ikiosek.R

open class RecyclerFragment : Fragment() {

    /**
     * Emptied by clearViews whenever the view is destroyed.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Epoch milliseconds of the last refresh; the initial 0 makes the first onResume reload, since
     * the difference is far over an hour.
     */
    var lastRefreshTime: Long = 0
    var loading: Boolean = false
    /**
     * Set only by setLoadingState, and it blocks the automatic reload in onResume while true.
     */
    var emptyLoading: Boolean = false
    /**
     * Decides whether showError shows the retry button; a missing connection leaves it false.
     */
    var hasError: Boolean = false

    /**
     * Copied into the swipe layout each time the view is created, so a refresh indicator set
     * before that still appears.
     */
    var refreshing: Boolean = false
    var messageShown: Boolean = false

    lateinit var emptyView: View
    lateinit var emptyTextView: TextView
    lateinit var emptyImageView: ImageView
    lateinit var retryButton: Button
    lateinit var progressBar: ProgressBar
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var recyclerView: RecyclerView

    /**
     * Does nothing by default; subclasses override it to load their data.
     */
    open fun onReloadData(mode: Analytics.RefreshType) {
    }

    open fun clearViews() {
        viewCache.clear()
    }

    fun setEmptyImageResource(resId: Int) {
        emptyImageView.setImageResource(resId)
    }

    /**
     * A null or empty message hides the whole empty view. Otherwise the text and container show,
     * and the image shows only if a drawable has been set.
     */
    fun showEmptyMessage(message: String?) {

        emptyTextView.text = message
        if (TextUtils.isEmpty(message)) {
            emptyTextView.visibility = View.GONE
            emptyImageView.visibility = View.GONE
            emptyView.visibility = View.GONE

        } else {
            emptyTextView.visibility = View.VISIBLE
            emptyImageView.visibility =
                if (emptyImageView.drawable != null) View.VISIBLE else View.GONE
            emptyView.visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViews()
    }

    fun setRefreshEnabled(enabled: Boolean) {
        // This guard lets callers toggle refresh before onCreateView without an
        // uninitialized-property exception.
        if (this::swipeRefreshLayout.isInitialized) {
            swipeRefreshLayout.isEnabled = enabled
        }
    }

    /**
     * A positive what is a server status code, 0 clears the error, -3 means no connection, -4
     * means a parsing failure, and any other negative is unknown. For example, 500 shows the
     * server-code message with the error image and the retry button.
     */
    fun showError(what: Int) {
        progressBar.visibility = View.GONE
        if (what != 0) {
            // requireContext throws when the fragment is detached; the catch then drops the whole
            // update.
            try {
                val context: Context = requireContext()
                val message = when {
                    what > 0 -> context.getString(R.string.error_server_code, what)
                    what == 0 -> null
                    what == -3 -> context.getString(R.string.error_no_connection)
                    what == -4 -> context.getString(R.string.error_parsing_failed)
                    else -> context.getString(R.string.error_unknown)
                }
                when {
                    // No connection gets its own image and does not count as an error, so the
                    // retry button stays hidden.
                    what == -3 -> {
                        setEmptyImageResource(R.drawable.ic_no_internet)
                        hasError = false
                    }
                    else -> {
                        setEmptyImageResource(R.drawable.ic_error)
                        hasError = true
                    }
                }
                showEmptyMessage(message)
                retryButton.visibility = if (hasError) View.VISIBLE else View.GONE
            } catch (ex: java.lang.Exception) {
            }
        } else {
            // Clearing hides only the container and resets messageShown; the text, image and retry
            // button keep their last state.
            emptyView.visibility = View.GONE
            messageShown = false
        }
    }

    /**
     * Hides the message parts and shows only the container with the progress bar while loading, or
     * hides both when not.
     */
    fun setLoadingState(isLoading: Boolean) {
        this.emptyLoading = isLoading
        emptyTextView.visibility = View.GONE
        emptyImageView.visibility = View.GONE
        retryButton.visibility = View.GONE
        if (isLoading) {
            emptyView.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
        } else {
            emptyView.visibility = View.GONE
            progressBar.visibility = View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val frameLayout = inflater.inflate(R.layout.fragment_recycler, container, false)
        emptyView = frameLayout.findViewById(R.id.empty_view)
        emptyTextView = frameLayout.findViewById(R.id.text)
        emptyImageView = frameLayout.findViewById(R.id.image)
        retryButton = frameLayout.findViewById(R.id.button)
        progressBar = frameLayout.findViewById(R.id.progressbar)
        retryButton.setOnClickListener(RetryClickListener(this))
        emptyView.visibility = View.GONE
        swipeRefreshLayout = frameLayout.findViewById(R.id.swipe_refresh)
        swipeRefreshLayout.setColorSchemeResources(R.color.accent)
        swipeRefreshLayout.isRefreshing = refreshing
        swipeRefreshLayout.setOnRefreshListener(FeedbackClickListener(this, 3))
        recyclerView = frameLayout.findViewById(R.id.recycler_view)
        recyclerView.setLayoutManager(LinearLayoutManager(activity))
        // Restores the values written by onSaveInstanceState; the keys must match there.
        if (savedInstanceState != null) {
            lastRefreshTime = savedInstanceState.getLong("tim")
            messageShown = savedInstanceState.getBoolean("msg")
        }

        return frameLayout
    }

    override fun onResume() {
        super.onResume()

        val diff = System.currentTimeMillis() - lastRefreshTime
        // 60 * 60 * 1000 is one hour in ms; a last refresh 90 minutes ago with no load running
        // triggers an automatic reload.
        if (!loading && !emptyLoading && diff > 60 * 60 * 1000) {
            onReloadData(Analytics.RefreshType.auto)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong("tim", lastRefreshTime)
        outState.putBoolean("msg", messageShown)
    }
}
