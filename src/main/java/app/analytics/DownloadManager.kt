/*
 * Tracks issue downloads as a list of inner DownloadTask objects, each holding a coroutine job, a
 * notification builder and a notification tag and id built from the item's title and id.
 * requestDownload skips items that already have a task, then checks connectivity and a stored
 * network preference, and either shows a dialog or calls startDownload. startDownload registers
 * the task, flags the item as downloading, logs an analytics event and launches
 * DownloadTaskCoroutine on the main dispatcher. As activity lifecycle callbacks, the manager
 * counts resumed activities in resumedCount, and updateNotification reads that count:
 * notifications are shown only while no activity is resumed and are cancelled otherwise. cancel,
 * deleteItem and removeTask keep the task list and the single weakly held listener in step.
 */
package app.analytics

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import app.dialogs.DialogUtils

import com.google.firebase.analytics.FirebaseAnalytics

import cz.dornetix.ikiosek.App
import cz.dornetix.ikiosek.MainActivity
import cz.dornetix.ikiosek.R

import app.prefs.Prefs

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import app.issues.RatingNegativeOrEmailClickListener
import app.issues.RatingPositiveOrItemClickListener

import app.library.LibraryItem

import app.data.ApiResult
import app.data.AppVersionUtils

import java.lang.ref.WeakReference

/**
 * Manages issue downloads and their notifications.
 * All user actions need to use this class to be able to work with downloads.
 */
class DownloadManager(internal val context: Context) : Application.ActivityLifecycleCallbacks {

    /**
     * Receives task events from the manager; only one listener is held at a time, through the weak
     * reference set by setListener.
     */
    interface DownloadListener {
        fun onTaskFinished(task: DownloadTask)
        fun onTaskStarted(task: DownloadTask)
        fun onTaskChanged(task: DownloadTask)
        fun onTaskRemoved(task: DownloadTask)
    }

    /**
     * Reports download progress as a single float value.
     */
    interface ProgressListener {
        fun onProgress(progress: Float)
    }

    /**
     * Single task for downloading issue. Every issue download uses one task.
     */
    inner class DownloadTask(libraryItem: LibraryItem) {
        val item: LibraryItem = libraryItem
        var error: ApiResult? = null
        /**
         * Fraction of the download done; updateNotification multiplies it by 100 for the progress
         * bar, so 0.375 is shown as 37 of 100.
         */
        var progress: Float = 0f
        var job: Job? = null
        /**
         * Swallows uncaught exceptions from coroutines in this task's scope so a failing download
         * does not crash the app; failures have to be reported through error and
         * updateNotification instead.
         */
        private val exceptionHandler = CoroutineExceptionHandler { _, _ ->
            // Do not throw exception. Just dont do anything.
        }
        /**
         * Main-thread scope for this task only; startDownload stores the launched coroutine in
         * job, which cancel() cancels.
         */
        val scope = CoroutineScope(Dispatchers.Main + exceptionHandler)
        /**
         * Tag has the form title + ":" + id, for example "News:42"; cancelNotification rebuilds
         * the same string, so the two formats must stay identical.
         */
        val notificationTag: String = item.title + ":" + item.id
        /**
         * Also used as the PendingIntent request code, so each item's content intent stays
         * separate from the others.
         */
        val notificationId: Int = notificationTag.hashCode()
        /**
         * Created once in init and then changed in place by updateNotification, whose finished and
         * error branches overwrite the title, icon, group and ongoing flag.
         */
        private val builder: NotificationCompat.Builder

        /**
         * Cancels the download of this item
         */
        fun cancel() {
            // Stops the download coroutine before the item's state is reset, so it does not keep
            // writing progress afterwards.
            job?.cancel()

            val bundle = Bundle()
            bundle.putString("issue_id", item.id)
            bundle.putString("issue_title", item.title)
            bundle.putString("issue_subtitle", item.subtitle)
            // Uses the item's progress, not the task's, as a percentage rounded to 2 decimals;
            // 0.4567 is logged as 45.67.
            bundle.putString("issue_downloadProgress", Prefs.roundTo(item.progress.toDouble() * 100, 2).toString())
            FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("library_issue_downloadCancel", bundle)

            cancelNotification(item)
            // Reset so listeners and notifications no longer treat the item as downloading or
            // downloaded.
            item.isDownloading = false
            item.isDownloaded = false
            item.progress = 0f

            // Runs after the flags are reset, so the listener's onTaskRemoved sees an item that is
            // neither downloading nor downloaded.
            removeTask(this@DownloadManager, this)
            // Partial data is deleted in a new Main scope because this task's own job has just
            // been cancelled.
            CoroutineScope(Dispatchers.Main).launch {
                App.dataManager().deleteIssue(item)
            }
        }

        /**
         * Update notification to display current state
         */
        fun updateNotification(error: ApiResult? = null) {
            // A count of zero or less means no activity is in the foreground, so state is shown as
            // a notification; otherwise every notification for this task is removed.
            if (resumedCount <= 0) {
                // App is not running. Show background notifications

                if (item.isDownloaded) {
                    val intentDetail = Intent(context, MainActivity::class.java)
                    // MainActivity reads the "act" and "iss" extras; the item id travels in "iss".
                    intentDetail.putExtra("act", 1)
                    intentDetail.putExtra("iss", item.id)
                    intentDetail.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    // The immutable flag is only passed from API 23, where it exists.
                    val pendingIntent = PendingIntent.getActivity(context, notificationId, intentDetail, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)

                    builder.setContentTitle(context.getString(R.string.notification_downloaded))
                    builder.setContentText(item.title + " - " + item.subtitle)
                    builder.setSmallIcon(R.mipmap.ic_notification)
                    builder.setContentIntent(pendingIntent)

                    // Hide progress
                    builder.setProgress(0, 0, false)
                    builder.setOngoing(false)
                    builder.setAutoCancel(true)
                    // The finished and error notifications use group "ikg2", apart from the
                    // progress group "ikg1" set in init.
                    builder.setGroup("ikg2")

                    // Newer devices get a tint colour; older ones get the launcher icon as a large
                    // icon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setColor(ContextCompat.getColor(context, R.color.white))
                    } else {
                        builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                    }

                    // Cancelling first removes the ongoing progress notification, so the completed
                    // one is posted new instead of being updated in place.
                    notificationManager.cancel(notificationTag, notificationId)
                    notificationManager.notify(notificationTag, notificationId, builder.build())
                } else if (item.isDownloading) {
                    // Update progress
                    builder.setProgress(100, (progress * 100).toInt(), false)
                    // Reposts under the same tag and id, so the existing progress notification is
                    // updated and not duplicated.
                    notificationManager.notify(notificationTag, notificationId, builder.build())
                } else {
                    // This branch covers failure, cancellation and not-downloaded success. The
                    // progress notification is removed and only replaced when an unsuccessful
                    // error is passed.
                    notificationManager.cancel(notificationTag, notificationId)

                    if (error != null && !error.isSuccess) {
                        val intentError = Intent(context, MainActivity::class.java)
                        // Error details go to MainActivity as the extras "mcd", "mtt" and "mtx",
                        // together with "act".
                        intentError.putExtra("act", 2)
                        intentError.putExtra("mcd", error.code)
                        intentError.putExtra("mtt", context.getString(R.string.error_issue_download))
                        intentError.putExtra("mtx", error.text)
                        intentError.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        val pendingIntent = PendingIntent.getActivity(
                                context,
                                notificationId,
                                intentError,
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
                        )

                        builder.setContentTitle(context.getString(R.string.notification_download_error))
                        builder.setContentText(item.title + " - " + item.subtitle)
                        builder.setSmallIcon(android.R.drawable.ic_dialog_alert)
                        builder.setContentIntent(pendingIntent)

                        // Hide progress
                        builder.setProgress(0, 0, false)
                        builder.setOngoing(false)
                        builder.setAutoCancel(true)
                        builder.setGroup("ikg2")

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            builder.setColor(ContextCompat.getColor(context, R.color.white))
                        } else {
                            builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                        }

                        // Reuses the tag and id, so a later successful download of the same item
                        // replaces this error notification.
                        notificationManager.notify(notificationTag, notificationId, builder.build())
                    }
                }
            } else {
                // While an activity is resumed, progress is not shown as a notification;
                // onActivityPaused calls this again to bring it back.
                notificationManager.cancel(notificationTag, notificationId)
            }
        }

        /**
         * Initializes download task with issue
         */
        init {
            // Init notification builder
            val channelId = "low"

            // A launcher intent, so tapping the progress notification just brings the app forward.
            val intent = Intent(context, MainActivity::class.java)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.action = Intent.ACTION_MAIN
            val contentIntent = PendingIntent.getActivity(context, notificationId, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)

            // Channel "low" must match the channel created in the manager's init on API 26 and
            // later.
            builder = NotificationCompat.Builder(context, channelId)
            builder.setContentTitle(libraryItem.title)
            builder.setContentText(libraryItem.subtitle)
            builder.setSmallIcon(android.R.drawable.stat_sys_download)
            builder.setContentIntent(contentIntent)
            // Ongoing, so the user cannot swipe the notification away while the download runs.
            builder.setOngoing(true)
            builder.setProgress(100, 0, false)
            builder.setGroup("ikg1")

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Only for older devices. Newer devices use app icon provided by system
                builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            }

            // Notification will be updated by resume activity if activity is running.
            if (resumedCount <= 0) {
                // Reads the outer manager's resumedCount and notificationManager, which are set up
                // when the manager is built, before any task can exist.
                notificationManager.notify(notificationTag, notificationId, builder.build())
            }
        }
    }

    /**
     * Weak, so the manager does not keep a listener such as an activity alive; callers must
     * null-check get().
     */
    internal var listener: WeakReference<DownloadListener>? = null
    /**
     * Shared by the manager and all its tasks.
     */
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Changed by startDownload, removeTask and the lifecycle callbacks; in this code it is used
     * from the main thread, except where cancel() is called from elsewhere.
     */
    internal val tasks = ArrayList<DownloadTask>()
    /**
     * Counts resumed activities; onActivityPaused clamps it back to zero so it never stays
     * negative.
     */
    private var resumedCount = 0

    /**
     * Initializes a download notification channels
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so download notifications are posted quietly.
            val channel = NotificationChannel("low", context.getString(R.string.fcm_channel_download_name), NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Cancels the notification posted for single issue
     */
    fun cancelNotification(libraryItem: LibraryItem) {
        (libraryItem.title + ":" + libraryItem.id).let { notificationManager.cancel(it, it.hashCode()) }
    }

    /**
     * Registers single listener to receive download progress events
     */
    fun setListener(listener: DownloadListener?) {
        // A null listener is still wrapped, so get() returns null and the events are dropped.
        this.listener = WeakReference(listener)
    }

    /**
     * Shows a download error dialog to user.
     */
    fun showError(error: ApiResult, activity: Activity?) {
        Log.e("DORNETIX", "Nahlasit chybu: " + error.payload)
        // Dialogs are shown only to a visible activity; otherwise nothing is shown here, and in
        // the background the task notification carries the error.
        if (activity != null && AppVersionUtils.canShowDialog(activity) && resumedCount > 0) {
            // The payload is cast safely; a payload that is not a LibraryItem gives null and falls
            // through to the general dialog.
            val item = error.payload as? LibraryItem

            // An item with readTime 0 gets a dialog with an extra report button; every other case
            // gets the plain OK dialog.
            if (item != null && item.readTime == 0L) {
                // Error message for new issue download
                val title = activity.getString(R.string.error_issue_download)
                val text = error.text
                val code = error.code

                // Data for error dialog
                val btNegative = activity.getString(R.string.report_issue)
                val txNegative = RatingNegativeOrEmailClickListener(item, activity, 1)
                val btPositive = activity.getString(android.R.string.ok)
                val txPositive: (() -> Unit)? = null

                val builder = AlertDialog.Builder(activity, R.style.DialogTheme)
                builder.setTitle(title)
                builder.setMessage(text)
                if (btPositive != null) {
                    builder.setPositiveButton(btPositive) { _, _ -> txPositive?.invoke() }
                }
                if (btNegative != null) {
                    builder.setNegativeButton(btNegative) { _, _ -> txNegative.onClick(null) }
                }
                val customView = LayoutInflater.from(activity).inflate(R.layout.error_label, null)
                val textView = customView.findViewById<TextView>(R.id.text)
                // The error code is shown in a separate label under the message, filled through a
                // format string resource.
                textView.text = activity.getString(R.string.error_code_param, code)
                builder.setView(customView)
                DialogUtils.show(builder, false)
            } else {
                // General error message
                val title = activity.getString(R.string.error_issue_download)
                val text = error.text
                val code = error.code

                val builder = AlertDialog.Builder(activity, R.style.DialogTheme)
                builder.setTitle(title)
                builder.setMessage(text)
                builder.setPositiveButton(android.R.string.ok, null)
                val customView = LayoutInflater.from(activity).inflate(R.layout.error_label, null)
                val textView = customView.findViewById<TextView>(R.id.text)
                textView.text = activity.getString(R.string.error_code_param, code)
                builder.setView(customView)
                DialogUtils.show(builder, false)
            }
        }
    }

    /**
     * Starts a new download task
     */
    fun startDownload(item: LibraryItem) {
        // The task's init already posts a progress notification if the app is in the background.
        val task = DownloadTask(item)
        tasks.add(task)

        // isDownloading marks the item as downloading. updateNotification uses it to pick the
        // progress branch.
        task.item.isDownloading = true
        // Resets progress so a retried download starts its bar from zero.
        task.item.progress = 0f

        // Notify listeners
        listener?.get()?.onTaskStarted(task)

        val bundle = Bundle()
        bundle.putString("issue_id", task.item.id)
        bundle.putString("issue_title", task.item.title)
        bundle.putString("issue_subtitle", task.item.subtitle)
        FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("library_issue_downloadStart", bundle)

        // Passed to DownloadTaskCoroutine together with the task.
        val startTime = System.currentTimeMillis()

        // Since isDownloading is now true, this takes the progress branch when in the background
        // and cancels the notification in the foreground.
        task.updateNotification()
        // Runs on Main. downloadIssueData moves its own work off the main thread.
        task.job = task.scope.launch {
            DownloadTaskCoroutine(task, startTime, this@DownloadManager).run()
        }
    }

    /**
     * Removes active download task for selected issue and notifies the listener
     */
    private fun removeTask(manager: DownloadManager, task: DownloadTask) {
        // Removes the task by identity, then tells the listener.
        manager.tasks.remove(task)
        manager.listener?.get()?.onTaskRemoved(task)
    }

    /**
     * Returns a download task for selected issue.
     */
    fun findTask(item: LibraryItem): DownloadTask? {
        // Linear search that returns the first task with the same id; requestDownload depends on
        // it to avoid a second task, but startDownload itself does not check.
        tasks.forEach {
            if (it.item.id == item.id) return it
        }
        return null
    }

    /**
     * Requests app to download issue. Displays all required dialogs.
     */
    fun requestDownload(item: LibraryItem, activity: Activity) {
        val existingTask = findTask(item)
        // A second request for an item already downloading is silently ignored.
        if (existingTask != null) {
            // There is already a task (this issue is downloading already)
            return
        }

        if (AppVersionUtils.isConnected(context)) {
            // There is some connection to internet
            Log.e("DORNETIX", "LAST UPDATED: " + item.readTime)

            // Reads a flag from the "ikiosek" preferences; when it is missing it defaults to
            // false, which downloads on any network.
            if (context.getSharedPreferences("ikiosek", Context.MODE_PRIVATE).getBoolean("9", false)) {
                // Only over WIFI
                if (AppVersionUtils.getNetworkType(context) != 128) {
                    // Show only over wifi dialog
                    val title = context.getString(R.string.download_wifi_not_available)
                    val text = context.getString(R.string.download_wifi_not_available_text)
                    val btPositive = context.getString(R.string.download)
                    // The Download button hands the item and this manager to
                    // RatingPositiveOrItemClickListener.
                    val txPositive = RatingPositiveOrItemClickListener(this, item, 1)
                    val btNegative = context.getString(R.string.cancel)

                    val builder = AlertDialog.Builder(activity, R.style.DialogTheme)
                    builder.setTitle(title)
                    builder.setMessage(text)
                    if (btPositive != null) {
                        builder.setPositiveButton(btPositive) { _, _ -> txPositive.onClick(null) }
                    }
                    if (btNegative != null) {
                        // The cancel button only closes the dialog, so no task is created.
                        builder.setNegativeButton(btNegative) { _, _ -> }
                    }
                    DialogUtils.show(builder, false)
                } else {
                    // All good, download
                    startDownload(item)
                }
            } else {
                // Download over 3g is enabled, no dialog is needed.
                startDownload(item)
            }
        } else {
            // No internet connection. Show default dialog.
            val title = context.getString(R.string.error_issue_download)
            // Offline requests never create a task; they only show this dialog.
            val text = context.getString(R.string.error_issue_download_no_connection)
            val btPositive = activity.getString(android.R.string.ok)
            val txPositive: (() -> Unit)? = null

            val builder = AlertDialog.Builder(activity, R.style.DialogTheme)
            builder.setTitle(title)
            builder.setMessage(text)
            if (btPositive != null) {
                builder.setPositiveButton(btPositive) { _, _ -> txPositive?.invoke() }
            }
            DialogUtils.show(builder, false)
        }
    }

    /**
     * Implements interface used to count activity reference.
     * Some methods do not display anything if user cannot see it.
     * Instead, it is displayed in notification.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        // Going from 0 to 1 makes updateNotification take its foreground branch, which cancels the
        // notification of every running task.
        resumedCount++

        // Update notification
        for (i in tasks.size - 1 downTo 0) {
            tasks[i].updateNotification()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        resumedCount--

        // If this is the last activity, show the downloads in notifications
        if (resumedCount <= 0) {
            // Clamps after unbalanced pause calls so the next resume brings the count to 1 again.
            resumedCount = 0

            // Moves every running task back to a background notification, showing progress,
            // completion or removal according to the item's flags.
            for (i in tasks.size - 1 downTo 0) {
                tasks[i].updateNotification()
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    fun deleteItem(libraryItem: LibraryItem) {
        // The queued task, if any, is the one removed; a new one only carries the item to the
        // listener, and its notification is cancelled with the item's.
        val task = findTask(libraryItem) ?: DownloadTask(libraryItem)
        cancelNotification(libraryItem)

        // The task is removed only after the data is deleted, and both run on the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            App.dataManager().deleteIssue(libraryItem)
            removeTask(this@DownloadManager, task)
        }

        // Analytics
        val bundle = Bundle()
        bundle.putString("issue_id", libraryItem.id)
        bundle.putString("issue_title", libraryItem.title)
        bundle.putString("issue_subtitle", libraryItem.subtitle)
        // The size is logged only when the item has info.
        libraryItem.info?.let {
            // downloadedSize divided by 1,000,000 and rounded to 2 decimals, e.g. 12345678 gives 12.35.
            bundle.putDouble("data_size_mb", Prefs.roundTo((it.downloadedSize / 1000000f).toDouble(), 2))
        }
        FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("library_issue_delete", bundle)
    }

    fun cancelAll() {
        // Iterates backwards because each cancel() removes its own task from tasks through
        // removeTask; going forwards over [A, B], removing A would shift B to index 0 and it would
        // be skipped.
        for (i in tasks.size - 1 downTo 0) {
            tasks[i].cancel()
        }
    }
}
