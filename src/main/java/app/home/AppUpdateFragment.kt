/*
 * Shows the app-update screen and can switch it into a termination state. onCreateView binds the
 * views and installs the default update click handler, and onResume logs a screen-view analytics
 * event. applyTerminationState can first swap in the built-in termination texts. It then overrides
 * the title, text, button label and button action with any values found in the "cnc" preferences,
 * which VersionCheckCoroutine writes when a version rule yields mode 3.
 */
package app.home

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.analytics.Analytics
import app.analytics.UiUtils
import cz.dornetix.ikiosek.R
import com.google.firebase.analytics.FirebaseAnalytics
import app.issues.ButtonActionListener

class AppUpdateFragment : Fragment() {
    private lateinit var root: ViewGroup
    private lateinit var logoPanel: ViewGroup
    private lateinit var titleView: TextView
    private lateinit var textView: TextView
    private lateinit var button: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_app_update, container, false) as ViewGroup
        logoPanel = root.findViewById(R.id.logo_container)
        titleView = root.findViewById(R.id.title)
        textView = root.findViewById(R.id.text)
        button = root.findViewById(R.id.button)
        button.setOnClickListener(UpdateAppClickListener(this))

        // Margins come from the system-bar heights reported by UiUtils; without an attached
        // activity the layout's own margins stay.
        val decorParams = logoPanel.layoutParams as ViewGroup.MarginLayoutParams
        activity?.let { activity ->
            decorParams.topMargin = UiUtils.getNavigationBarHeight(activity)
            decorParams.bottomMargin = UiUtils.getStatusBarHeight(activity)
        }

        return root
    }

    override fun onResume() {
        super.onResume()
        // Logs only while attached to an activity, because the screen class is that activity's
        // local class name.
        activity?.let {
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, FragParam.APP_UPDATE.name)
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, it.localClassName)
            FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
        }
    }

    /**
     * Změn vlastnosti pohledu v případě bodu, kdy je možné jen provoz ukončit.
     */
    fun applyTerminationState(shouldChangeTexts: Boolean) {
        // Before onCreateView has run the views are not bound, so the call does nothing instead of
        // failing on an uninitialized property.
        if (!this::root.isInitialized) {
            return
        }

        if (shouldChangeTexts) {
            titleView.setText(R.string.update_terminated_title)
            textView.setText(R.string.update_terminated_text)
            button.setText(R.string.update_terminated_button)
        }

        // A stored value is null when the remote rule left that field empty, since the writer
        // stores null for empty strings; a null or empty value keeps whatever text is already
        // shown.
        val (title, text, buttonText, buttonUrl) = root.context.getSharedPreferences("cnc", Context.MODE_PRIVATE).run {
            arrayOf(
                getString("cnc_ter_t", null),
                getString("cnc_ter_x", null),
                getString("cnc_ter_b", null),
                getString("cnc_ter_u", null)
            )
        }

        if (!TextUtils.isEmpty(title)) {
            titleView.text = title
        }
        if (!TextUtils.isEmpty(text)) {
            textView.text = text
        }
        if (!TextUtils.isEmpty(buttonText)) {
            button.text = buttonText
        }
        if (!TextUtils.isEmpty(buttonUrl)) {
            // buttonUrl is non-empty here, so the !! cannot fail; the new listener replaces the
            // update handler set in onCreateView.
            button.setOnClickListener(ButtonActionListener(this, buttonUrl!!, 2))
        }
        val textPanel = root.findViewById<ViewGroup>(R.id.text_panel)
        // The text panel is made fully opaque 700 ms after the texts are set.
        root.postDelayed({
            textPanel.alpha = 1.0f
        }, 700)
    }
}
