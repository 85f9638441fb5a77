/*
 * Downloads one issue's data and then does the follow-up work for that download. run() calls
 * downloadIssueData with a DownloadProgressCallback, which copies each progress value into both
 * the task and its item and refreshes the listener and notification. A successful result logs a
 * completion event, and a failed one deletes the issue and swaps in a localized message. Either
 * way, after a pause, the item's download state is reset, the task leaves manager.tasks, and the
 * listener and notification are told it finished.
 */
package app.analytics

import android.os.Bundle
import app.prefs.Prefs
import com.google.firebase.analytics.FirebaseAnalytics
import cz.dornetix.ikiosek.App
import cz.dornetix.ikiosek.R
import kotlinx.coroutines.delay

internal class DownloadTaskCoroutine(private val task: DownloadManager.DownloadTask, private val startTime: Long, private val manager: DownloadManager) {

	suspend fun run() {
		task.error = App.dataManager().downloadIssueData(task.item, DownloadProgressCallback(task, manager))
		val error = task.error
		// A null result skips both analytics branches; only the cleanup below runs.
		if (error != null) {
			val i = task.item
			if (error.isSuccess) {
				// Log data size and download duration
				val endTime = System.currentTimeMillis()
				val duration = endTime - startTime

				val params = Bundle().apply {
					putString("issue_id", i.id)
					putString("issue_title", i.title)
					putString("issue_subtitle", i.subtitle)
					i.info?.also {
						putString("issue_pageCount", it.pageCount.toString())
						// Bytes are divided by 1,000,000, so 2,345,678 becomes 2.345678 before
						// roundTo with 2.
						putDouble("data_size_mb", Prefs.roundTo((it.downloadedSize / 1000000f).toDouble(), 2))
					}
					putLong("duration_ms", duration) // Duration in milliseconds
				}
				FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("library_issue_downloadComplete", params)
			} else {
				// undo download
				App.dataManager().deleteIssue(i)

				error.extra = error.message

				when (error.code) {
					-2 -> error.message = manager.context.getString(R.string.error_issue_data_download, i.title, i.subtitle)
					-4 -> error.message = manager.context.getString(R.string.error_issue_data_process, i.title, i.subtitle)
					-10 -> error.message = manager.context.getString(R.string.error_issue_page_download, i.title, i.subtitle)
					else -> {
						// Positive codes get the generic download message; unlisted negative codes
						// keep their original message.
						if (error.code > 0) error.message = manager.context.getString(R.string.error_issue_data_download, i.title, i.subtitle)
					}
				}
				// A null job gives null here, not false, so no error event is logged without a
				// job.
				if (task.job?.isCancelled == false) {
					val params = Bundle().apply {
						putString("issue_id", i.id)
						putString("issue_title", i.title)
						putString("issue_subtitle", i.subtitle)
						putString("error_type", error.code.toString())
						putString("error_message", error.message?.let { if (it.length > 100) it.substring(0, 100) else it })
						// Progress is a fraction, so 0.4567 is reported as 45.67.
						putString("issue_downloadProgress", Prefs.roundTo(i.progress.toDouble() * 100, 2).toString())
						if (error.code == -10) putString("issue_page", error.page())
					}
					FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("library_issue_downloadError", params)
				}
			}
		}
		delay(500)    // chvilku si pockat po dokonceni downloadu

		// Odstranit aktualni synchronizaci z downloadu
		val t = task.item
		t.isDownloading = false
		t.progress = 0f
		// This replaces whatever extra held, including the raw message stored above, with the
		// item.
		task.error?.extra = t

		// Odstranit ukol z fronty
		manager.tasks.remove(task)
		manager.listener?.get()?.onTaskFinished(task)

		task.updateNotification(error)
	}


	class DownloadProgressCallback(private val task: DownloadManager.DownloadTask, private val manager: DownloadManager) : DownloadManager.ProgressListener {
		override fun onProgress(progress: Float) {
			task.progress = progress
			task.item.progress = progress
			manager.listener?.get()?.onTaskChanged(task)

			task.updateNotification()
		}
	}
}
