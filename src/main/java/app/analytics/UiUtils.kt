/*
 * Groups small static UI helpers in the companion object. One helper shows a snackbar, and another
 * formats a timestamp relative to the current day. Two helpers read system bar heights from the
 * platform's own resources, and one lowercases text and strips Czech and Slovak diacritics.
 */
package app.analytics

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import app.data.AppVersionUtils
import com.google.android.material.snackbar.Snackbar
import cz.dornetix.ikiosek.R
import java.util.Calendar
import java.util.Locale

class UiUtils : AppVersionUtils() {
	companion object {
		@JvmField
		var lastShownTime: Long = 0

		fun showSnackbar(s: String, layout: CoordinatorLayout, actionTextRes: Int = 0, listener: View.OnClickListener? = null) {
			val snackbar = Snackbar.make(layout, s, Snackbar.LENGTH_SHORT)

			// With a zero resource no action is added, and any listener passed in is ignored.
			if (actionTextRes != 0) {
				snackbar.setAction(actionTextRes, listener)
				snackbar.setActionTextColor(ContextCompat.getColor(layout.context, R.color.red))
			}
			snackbar.show()
		}

		fun formatTimestamp(timestamp: Long, context: Context): String {
			val postTime = Calendar.getInstance()
			postTime.timeInMillis = timestamp

			val now = Calendar.getInstance()
			return if (DateUtils.isToday(timestamp))					// today
				context.getString(R.string.date_today, DateFormat.format("kk:mm", postTime))
			else if (DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS))	// yesterday
				context.getString(R.string.date_yesterday, DateFormat.format("kk:mm", postTime))
			else if (now[Calendar.YEAR] == postTime[Calendar.YEAR])			// this year
				capitalizeFirst(DateFormat.format("EEEE d. MMMM • kk:mm", postTime).toString())
			else
				DateFormat.format("d. MMMM yyyy • kk:mm", postTime).toString()
			// other years
		}

		fun getNavigationBarHeight(activity: Activity): Int {
			return when {
				// In multi-window mode the bar is treated as not overlapping, so this returns 0.
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode -> 0
				else -> {
					val r: Resources = activity.resources
					val resourceId: Int = r.getIdentifier("config_showNavigationBar", "bool", "android")
					val hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
					// The bar is counted only when the system config says it is shown and no
					// hardware back key exists; a missing resource gives 0.
					if (resourceId > 0 && r.getBoolean(resourceId) && !hasBackKey) {
						val heightResourceId: Int = r.getIdentifier("navigation_bar_height", "dimen", "android")
						if (heightResourceId > 0) r.getDimensionPixelSize(heightResourceId) else 0
					} else 0
				}
			}
		}

		fun getStatusBarHeight(context: Context): Int {
			val resourceId: Int = context.resources.getIdentifier("status_bar_height", "dimen", "android")
			return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
		}

		fun removeDiacritics(string: String): String {
			return string
				.lowercase(Locale.ROOT)
				.replace("á", "a").replace("č", "c").replace("ď", "d").replace("é", "e").replace("ě", "e").replace("í", "i")
				.replace("ĺ", "l").replace("ň", "n").replace("ó", "o").replace("ö", "o").replace("ř", "r").replace("š", "s")
				.replace("ť", "t").replace("ú", "u").replace("ů", "u").replace("ü", "u").replace("ý", "y").replace("ž", "z")
		}
	}
}
