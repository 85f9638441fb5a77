/*
 * Robolectric tests of issue downloads started from home page covers. They check the progress ring
 * and notifications, cancelling by a second tap, the mobile-data question and the offline refusal,
 * error dialogs and their notification, deleting from the cell menu, and device-bound stored
 * pages. Listeners wrap the home fragment by delegation and stay in a local, since the manager
 * holds its listener weakly. A download counts as over once the manager no longer has a task for
 * the item.
 */
package cz.dornetix.ikiosek

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.analytics.DownloadManager
import app.home.HomePageFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Each test gets a fresh server, and stopping it during a test makes downloads fail.
     */
    @Before fun startServer() = StandInServer.start()
    @After fun stopServer() = StandInServer.stop()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the notification manager, which lets tests read every posted notification.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Each issue is stored under files/i/<id>.
     */
    private fun folder(id: String) = File(app.filesDir, "i/$id")
    /**
     * Text of one view in the newest dialog, which must be an AlertDialog that contains the view.
     */
    private fun dialogText(id: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(id)!!.text.toString()
    /**
     * The intent inside the notification's PendingIntent, the one a tap would deliver.
     */
    private fun Notification.intent() = shadowOf(contentIntent).savedIntent

    @Test
    fun tappedCoverDownloadsWithRingAndNotificationThenOpensTheReader() {
        val controller = startLoggedInController()
        val main = controller.get()
        val cell = main.cover("103")
        val home = main.homeFragment!!
        // Every progress value shown while the ring is visible, plus the last one at the finish.
        val ring = ArrayList<Float>()
        var notified = false
        val watchRing = object : DownloadManager.DownloadListener by home { // held here: the manager holds it weakly
            override fun onTaskChanged(task: DownloadManager.DownloadTask) {
                home.onTaskChanged(task)
                // The ring is read after home has updated the cell.
                if (cell.progressView.visibility == View.VISIBLE) ring.add(cell.circleProgressBar.progress)
                // Becomes true once any notification reports progress above zero and then stays
                // true.
                notified = notified || notifications.allNotifications.any { it.extras.getInt(Notification.EXTRA_PROGRESS) > 0 }
            }
            override fun onTaskFinished(task: DownloadManager.DownloadTask) { // the task's end: the ring as last shown
                ring.add(cell.circleProgressBar.progress)
                home.onTaskFinished(task)
            }
        }
        App.downloadManager.setListener(watchRing)
        cell.selector.performClick()
        controller.pause() // in the background the download shows in a notification
        // A finished or failed task leaves the manager, so null means the download is over.
        waitFor(30000) { App.downloadManager.findTask(cell.issue!!) == null }
        // The ring ends full at 1.
        assertEquals(1f, ring.last())
        // The list is unchanged by sorting only if the progress never went down.
        assertEquals(ring.sorted(), ring)
        assertTrue(notified && cell.issue!!.isDownloaded)
        // A single notification is left, the one for the finished download.
        val done = notifications.allNotifications.single()
        assertEquals(main.getString(R.string.notification_downloaded), done.extras.getString(Notification.EXTRA_TITLE))

        controller.resume()
        // The notification's intent, delivered as a new intent, makes main start the reader for
        // issue 103.
        controller.newIntent(done.intent())
        val open = shadowOf(main).nextStartedActivity
        assertEquals("103", open.getStringExtra("iss"))
        Robolectric.buildActivity(IssueActivity::class.java, open).setup()
        // Opening the issue clears its notification.
        waitFor { notifications.allNotifications.isEmpty() }

        // A downloaded cover now opens the reader instead of downloading again.
        main.cover("103").selector.performClick()
        assertEquals(IssueActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun tappingADownloadingCoverCancelsAndLeavesNoFolder() {
        val main = startLoggedIn()
        val cell = main.cover("401")
        val home = main.homeFragment!!
        var stored = false
        val tapOnFirstPage = object : DownloadManager.DownloadListener by home { // held here: the manager holds it weakly
            override fun onTaskChanged(task: DownloadManager.DownloadTask) {
                home.onTaskChanged(task)
                // Waits until some of the download has been stored while it is still running.
                if (task.progress > 0.02f && task.item.isDownloading) {
                    // Records that the folder existed before the cancel, so its later absence
                    // shows that it was deleted.
                    stored = folder("401").exists()
                    // A second tap on a downloading cover cancels the download.
                    cell.selector.performClick()
                }
            }
        }
        App.downloadManager.setListener(tapOnFirstPage)
        cell.selector.performClick()
        waitFor(30000) { App.downloadManager.findTask(cell.issue!!) == null }
        // Gives the folder removal time to finish after the task ends.
        settle(2000)
        assertTrue(stored)
        assertFalse(folder("401").exists())
        assertFalse(cell.issue!!.isDownloaded || cell.issue!!.isDownloading)
    }

    @Test
    fun downloadAsksOverMobileDataWithWifiOnlyAndRefusesOffline() {
        val main = startLoggedIn()
        // With preference "9" set to true, the tap first shows the wifi-not-available question.
        main.getSharedPreferences("ikiosek", Context.MODE_PRIVATE).edit().putBoolean("9", true).commit()
        val item = main.cover("101").issue!!
        main.cover("101").selector.performClick()
        assertEquals(main.getString(R.string.download_wifi_not_available_text), dialogText(android.R.id.message))
        // No task exists until the question is answered.
        assertNull(App.downloadManager.findTask(item))
        // Confirming starts the download anyway.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertNotNull(App.downloadManager.findTask(item))
        waitFor(30000) { item.isDownloaded }

        // With no active network, the tap is refused with a message and no task is created.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        main.cover("201").selector.performClick()
        assertEquals(main.getString(R.string.error_issue_download_no_connection), dialogText(android.R.id.message))
        assertNull(App.downloadManager.findTask(App.library.findItem("201")!!))
    }

    @Test
    fun failedDownloadShowsErrorWhoseReportOpensTheMailChooser() {
        val main = startLoggedIn()
        val item = main.cover("202").issue!!
        assertEquals(0L, item.readTime) // an issue with no reader update: a failed download offers "report problem"
        // Stopping the server makes the download fail.
        StandInServer.stop()
        main.cover("202").selector.performClick()
        waitFor(30000) { App.downloadManager.findTask(item) == null }
        assertEquals(main.getString(R.string.error_issue_data_download, item.title, item.subtitle), dialogText(android.R.id.message))
        // The dialog carries code -2 for this failure, while a server reply gives its status, as
        // 404 in the test below.
        assertEquals(main.getString(R.string.error_code_param, -2), dialogText(R.id.text))
        // A failed download leaves no folder behind.
        assertFalse(folder("202").exists())
        // The negative button is the report action, and it starts a chooser intent.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun errorInTheBackgroundIsNotifiedAndItsIntentShowsTheError() {
        val controller = startLoggedInController()
        File(StandInServer.data, "issues/203").deleteRecursively() // the server no longer knows the item
        val cell = controller.get().cover("203")
        cell.selector.performClick()
        // Paused, so the error goes to a notification instead of a dialog.
        controller.pause()
        waitFor(30000) { App.downloadManager.findTask(cell.issue!!) == null }
        val intent = notifications.allNotifications.single().intent()
        // The notification intent carries action 2 in the "act" extra.
        assertEquals(2, intent.getIntExtra("act", HomePageFragment.ACTION_NONE))

        controller.resume()
        // Delivered as a new intent to the resumed activity, it shows the dialog with the server's
        // 404.
        controller.newIntent(intent)
        assertEquals(app.getString(R.string.error_code_param, 404), dialogText(R.id.text))
    }

    @Test
    fun cellMenuDeletesADownloadedIssue() {
        val main = startLoggedIn()
        val item = downloadIssue("102")
        // The first item of the cell's popup menu deletes the issue, and settle lets the deletion
        // finish.
        main.cover("102").menuButton.performClick()
        clickFirstPopupMenuItem()
        settle(500)
        assertFalse(folder("102").exists() || item.isDownloaded)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun storedPagesReadOnlyWithThisDeviceAndCountWhileTheirSizeMatches() {
        // Real PNG decoding relies on the native graphics mode set on this test.
        warmUpNativeGraphics()
        startLoggedIn()
        val item = downloadIssue("102")
        // Decodes a file straight from the server data, for comparison.
        fun png(path: String) = File("stubs/server/data/issues/102/$path").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // Index 1 is the second page, read back through the data manager and compared with
        // page/2.png.
        val image = runBlocking { App.dataManager.loadImage(item, 1) }!!
        assertEquals(png("page/2.png").run { listOf(width, height) }, listOf(image.width, image.height))
        assertEquals(png("thumb/2.png").width, runBlocking { App.dataManager.loadThumb(item, 1) }!!.width)
        // Under another ANDROID_ID the stored thumbnail no longer loads, and the original id is
        // put back afterwards.
        val id = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        assertNull(runBlocking { App.dataManager.loadThumb(item, 1) })
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)

        // Rebuilds the library from disk and reports whether 102 still counts as downloaded.
        fun restart(): Boolean {
            reloadLibraryFromFiles()
            return App.library.findItem("102")!!.isDownloaded
        }
        assertTrue(restart())
        // One extra byte changes the stored file's size, and the issue then stops counting as
        // downloaded.
        File(folder("102"), "3").appendBytes(byteArrayOf(0))
        assertFalse(restart())
    }
}
