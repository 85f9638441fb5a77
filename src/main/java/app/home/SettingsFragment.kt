/*
 * Builds the settings screen from R.xml.settings and seeds each preference from the "ikiosek"
 * shared preferences before attaching its change or click listener. The size of downloaded issues
 * is computed on a main-thread scope and written into the delete-issues summary, which shows a
 * loading text while the size is pending; onDestroy cancels that scope. The version row is given
 * the empty_view id, which the scroll listener from onCreateRecyclerView looks up to attach a
 * touch listener.
 */
package app.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import app.about.VersionClickListener
import app.download.WifiDownloadChangeListener
import app.listeners.BacklightChangeListener
import app.listeners.ConsentClickListener
import app.listeners.DeleteIssuesClickListener
import app.listeners.FeedbackClickListener
import app.listeners.LowPerformanceChangeListener
import app.listeners.ThemeChangeListener
import app.managers.ConsentManager
import app.privacy.PrivacyClickListener
import app.reader.ZoomChangeListener
import app.terms.TermsClickListener
import com.google.android.ump.ConsentInformation
import cz.dornetix.ikiosek.App
import cz.dornetix.ikiosek.BuildConfig
import cz.dornetix.ikiosek.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.Locale

class SettingsFragment : PreferenceFragmentCompat() {
    var lastPosition = DEFAULT_INDEX
    var hasPendingUpdate = false
    /**
     * Cleared in onDestroyView so it keeps no views from a destroyed hierarchy.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * -1 while the size is unknown, then the byte count; refreshIssueSizeSummary reads it.
     */
    var issueSize: Long = -1


    override fun onCreateRecyclerView(
        inflater: LayoutInflater,
        parent: ViewGroup,
        savedInstanceState: Bundle?
    ): RecyclerView {
        val view = super.onCreateRecyclerView(inflater, parent, savedInstanceState)
        view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The version preference gets this id in onCreatePreferences, so this finds its
                // row while that row is in the list and finds null otherwise. Each scroll state
                // change installs a fresh listener.
                val emptyView = this@SettingsFragment.view?.findViewById<View>(R.id.empty_view)
                emptyView?.setOnTouchListener(TouchStateListener(this@SettingsFragment))
            }
        })
        return view
    }

    fun updateIssueSize() {
        // Reset first so the summary shows the loading text until the new size arrives.
        issueSize = -1
        refreshIssueSizeSummary()
        scope.launch {
            // The result replaces -1, so the second refresh shows either the formatted size or,
            // for 0, the no-issues text.
            issueSize = App.dataManager().getDownloadedIssuesSize()
            refreshIssueSizeSummary()
        }
    }

    fun refreshIssueSizeSummary() {
        val preference: Preference? = findPreference("pref_delete_issues")
        val size = issueSize
        // Three cases: -1 shows loading, a positive size is formatted, and zero shows the
        // no-issues text.
        if (size < 0) {
            preference?.summary = getString(R.string.settings_loading)
        } else if (size > 0) {
            var exp = 0
            var sizeCopy = size

            // Integer division keeps the value at most 1 MiB, so one more step by 1024 gives one
            // decimal place. Example: 5,242,880 gives 5120 and exp 1, then exp 2 and "5.0 MB".
            // 2048 gives exp 1 and "2.0 kB", 512 "0.5 kB". Even Long.MAX_VALUE stops at exp 6,
            // inside " kMGTPE".
            while (sizeCopy > 1024 * 1024) {
                sizeCopy /= 1024
                ++exp
            }

            // This last step is the division below: sizeCopy in the current unit becomes value in
            // the next one.
            ++exp
            val value: Float = sizeCopy / 1024.0f

            // The default locale picks the decimal separator, so 5.0 may print as 5,0.
            val sizeText = String.format(
                Locale.getDefault(),
                "%.1f %cB",
                value,
                " kMGTPE"[exp]
            )
            preference?.summary = getString(R.string.settings_delete_issues_text, sizeText)
        } else {
            preference?.summary = getString(R.string.settings_no_downloaded_issues)
        }
    }

    fun updateVersionSummary() {
        val preference: Preference? = findPreference("pref_version")
        // Version name and code from BuildConfig, formatted by R.string.app_version.
        var version = getString(R.string.app_version, BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE)
        // When boolean key "00" is true, " DEV" is added to the summary.
        val devMode = requireContext().getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
            .getBoolean("00", false)
        if (devMode) {
            version += " DEV"
        }

        preference?.summary = version
    }

    override fun onDestroy() {
        // Cancels any size update launched in scope.
        scope.cancel()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)

        // Let theme list to have theme identifier as value
        val pref: ListPreference? = findPreference("pref_theme")
        val theme = requireContext().getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
            .getInt("2", 0)
        // The stored int, e.g. 1, becomes the value "1". ListPreference pairs the XML's entries
        // with these values by index, so pref.entry is the entry at that index.
        val themeKeys = listOf("0", "1", "2")
        val entries = themeKeys.toTypedArray<CharSequence>()
        if (pref != null) {
            pref.entryValues = entries
        }
        pref?.value = theme.toString()
        // The summary shows the entry for the stored theme, not the raw number.
        pref?.summary = pref?.entry
        if (pref != null) {
            pref.onPreferenceChangeListener = ThemeChangeListener(theme, this, pref)
        }

        val backlightPref: SwitchPreferenceCompat? = findPreference("pref_backlight")
        // An unset key "7" leaves the switch checked.
        backlightPref?.isChecked = requireContext().getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
            .getBoolean("7", true)
        backlightPref?.onPreferenceChangeListener = BacklightChangeListener(this)

        val lowPerformance = findPreference<SwitchPreferenceCompat>("pref_low_performance")
        if (lowPerformance != null) {
            // Without a stored "b", the switch reflects App.instance.lowPerformance.
            lowPerformance.isChecked = requireContext().getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
                .getBoolean("b", App.instance.lowPerformance)
        }
        lowPerformance?.onPreferenceChangeListener = LowPerformanceChangeListener(this)

        val zoomPref: SeekBarPreference? = findPreference("pref_zoom")
        val zoomValue = requireContext().getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
            .getInt("8", 4)
        zoomPref?.setValue(zoomValue)
        // The summary shows zoomValue * 50 + 100, so the default 4 shows 300 and 0 shows 100.
        val zoomValueStr = getString(R.string.settings_zoom_text, zoomValue * 50 + 100)
        zoomPref?.summary = zoomValueStr
        if (zoomPref != null) {
            zoomPref.onPreferenceChangeListener = ZoomChangeListener(zoomPref, this)
        }

        val wifiPref: SwitchPreferenceCompat? = findPreference("pref_wifi_download")
        wifiPref?.isChecked = requireContext().getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
            .getBoolean("9", false)
        // An unset "9" leaves this switch off.
        wifiPref?.onPreferenceChangeListener = WifiDownloadChangeListener(this)

        val deletePref: Preference? = findPreference("pref_delete_issues")
        // Sets the loading text now; the size arrives later from updateIssueSize's coroutine.
        updateIssueSize()
        deletePref?.onPreferenceClickListener = DeleteIssuesClickListener(this, 4)

        val versionPref: Preference? = findPreference("pref_version")
        updateVersionSummary()
        // This id is what the scroll listener in onCreateRecyclerView searches for.
        versionPref?.setViewId(R.id.empty_view)
        versionPref?.onPreferenceClickListener = VersionClickListener(this)

        val termsPref: Preference? = findPreference("pref_terms")
        termsPref?.onPreferenceClickListener = TermsClickListener(this)

        val privacyPref: Preference? = findPreference("pref_privacy")
        privacyPref?.onPreferenceClickListener = PrivacyClickListener(this)

        val feedback: Preference? = findPreference("pref_feedback")
        feedback?.onPreferenceClickListener = FeedbackClickListener(this, 4)

        val consent: Preference? = findPreference("pref_consent")
        if (consent != null) {
            val status = ConsentManager.instance().consentInformation.consentStatus
            // Visible only for the REQUIRED and OBTAINED UMP statuses; NOT_REQUIRED and UNKNOWN
            // hide the entry.
            val visible = status == ConsentInformation.ConsentStatus.REQUIRED ||
                    status == ConsentInformation.ConsentStatus.OBTAINED
            consent.isVisible = visible
        }
        consent?.onPreferenceClickListener = ConsentClickListener
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
