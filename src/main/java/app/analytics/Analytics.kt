/*
 * Sends app usage to Firebase Analytics: it builds Bundles of issue fields, logs named events and
 * sets user properties from shared preferences and login state. Every call goes through the
 * companion's applicationContext, which must be assigned before any method runs, or the lateinit
 * read throws. initialize pushes login status, user id, theme mode and a stored flag as user
 * properties. Event helpers fill an issue bundle, then add page or orientation keys before
 * logEvent sends it.
 */
package app.analytics

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import app.prefs.Prefs
import app.library.Bookmark
import app.library.LibraryItem
import app.library.LibraryItemInfo
import com.google.firebase.analytics.FirebaseAnalytics

class Analytics {

    companion object {
        /**
         * Must be set before any other member is called, because each Firebase call and preference
         * read uses it.
         */
        lateinit var applicationContext: Context

        const val SCREEN_LOGIN = "LOGIN"

        /** Sends the user properties the app keeps. */
        fun initialize() {
            updateUserProperties()
            setThemeProperty()
            setPrefFlagProperty()
        }

        /**
         * Writes into the given bundle, or a fresh one, and returns it, so callers can chain extra
         * keys with apply.
         */
        fun issueBundle(bookmark: Bookmark, bundle: Bundle = Bundle()) = bundle.apply {
            putString("issue_id", bookmark.id)
            putString("issue_title", bookmark.title)
            putString("issue_subtitle", bookmark.subtitle)
            putInt("issue_page", bookmark.page)
        }

        /**
         * Same keys as issueBundle but without a page, for events that have only a library item.
         */
        fun issueSummaryBundle(item: LibraryItem, bundle: Bundle = Bundle()) = bundle.apply {
            putString("issue_id", item.id)
            putString("issue_title", item.title)
            putString("issue_subtitle", item.subtitle)
        }

        fun logBookmarkRemove(bookmark: Bookmark, landscape: Boolean?) {
            logEvent(
                "library_issue_bookmarkRemove",
                    issueBundle(bookmark).apply {
                        // A null orientation leaves the key out rather than picking a value.
                        if (landscape != null) {
                            putString("app_screen_orientation", if (landscape) "landscape" else "portrait")
                        }
                    }
            )
        }

        /**
         * Returns a 1-based label, pairing pages in landscape except for the first page and the
         * last. For example, page 3 of 10 in landscape gives "4-5", page 0 gives "1", and page 9
         * of 10 gives "10".
         */
        fun pageRange(page: Int, pageCount: Int, landscape: Boolean) = when {
            (!landscape || page <= 0) || (page + 1) >= pageCount -> "${page + 1}"
            else -> "${page + 1}-${page + 2}"
        }

        fun logPageSelect(item: LibraryItem, itemInfo: LibraryItemInfo, page: Int, previousPage: Int, landscape: Boolean) {
            logEvent(
                "consume_pageSelect",
                issueSummaryBundle(item).apply {
                    putString("issue_page", pageRange(page, itemInfo.pageCount, landscape))
                    putString("issue_pageCount", "${itemInfo.pageCount}")
                    // Shifted to 1-based like the current page, but always a single number, never
                    // a range.
                    putString("issue_pagePrevious", "${previousPage + 1}")
                    putString("app_screen_orientation", if (landscape) "landscape" else "portrait")
                }
            )
        }

        /**
         * A null bundle is passed through, so the event is logged without parameters.
         */
        fun logEvent(name: String, bundle: Bundle?) {
            FirebaseAnalytics.getInstance(applicationContext).logEvent(name, bundle)
        }

        fun setUserProperty(property: UserProperty, value: String?) {
            FirebaseAnalytics.getInstance(applicationContext).setUserProperty(property.name, value)
        }

        fun setPrefFlagProperty() {
            // A missing key reads as false, so the property is then "false".
            val prefFlag = applicationContext.getSharedPreferences("ikiosek", Context.MODE_PRIVATE).getBoolean("00", false)
            setUserProperty(UserProperty.PREF_FLAG, prefFlag.toString())
        }

        fun updateUserProperties() {
            setUserProperty(UserProperty.LCI_STATUS, Prefs.isLoggedIn(applicationContext).toString())
            // With no stored id, an empty string is sent as the user id.
            FirebaseAnalytics.getInstance(applicationContext).setUserId(Prefs.getString("3", null, applicationContext) ?: "")
        }

        fun getThemeMode(context: Context): ThemeMode {
            val theme = context.getSharedPreferences("ikiosek", Context.MODE_PRIVATE).getInt("2", 0)
            // True only when the night bits equal NO, so an undefined night mode counts as dark
            // below.
            val isNotNight = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO

            // A stored 0 follows the system's night mode
            return when (theme) {
                0 -> if (isNotNight) ThemeMode.SYSTEM_LIGHT else ThemeMode.SYSTEM_DARK
                1 -> ThemeMode.LIGHT
                2 -> ThemeMode.DARK
                else -> ThemeMode.UNKNOWN
            }
        }

        fun setThemeProperty() =
            setUserProperty(UserProperty.ORIENTATION, getThemeMode(applicationContext).name)
    }

    enum class RefreshType {
        auto,
        autoFirstTime,
        manual;
    }
}
