/*
 * Shared helpers for the Robolectric tests. StandInServer runs a local Java server on a fresh copy
 * of the test data, while logIn, startLoggedIn and downloadIssue go through the app's own data and
 * download managers. The other helpers drive screens, dialogs and menus. Because the app works on
 * other threads, settle and waitFor advance the paused main looper in slices with short real
 * sleeps in between, and helpers that tap first wait 600 ms past a shared 500 ms tap guard. The
 * server must be running before logIn, and logIn must come before anything that needs the account.
 */
package cz.dornetix.ikiosek

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.analytics.DataManager
import app.holder.IssueListViewHolder
import app.holder.IssueViewHolder
import app.library.Item
import app.library.Library
import app.library.LibraryItem
import com.google.android.material.navigation.NavigationView
import cz.dornetix.ikiosek.ui.IssuePageView
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URI
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Duration

/** Runs the stand-in server (stubs/server) on the port of BuildConfig.SERVER, on a copy of its data. */
object StandInServer {
    private var process: Process? = null
    /**
     * Replaced on each start; tests edit files here, such as version.json or catalogue.json, to
     * change what the server answers.
     */
    lateinit var data: File
    /**
     * Taken from the build's server URL, so the app and the server use the same port.
     */
    val port: Int get() = URI(BuildConfig.SERVER).port

    fun start() {
        check(BuildConfig.SERVER.isNotEmpty()) { "build with -Dapp.server=http://127.0.0.1:<port>" }
        // Robolectric's device has no ANDROID_ID, which every real device has and the app keys its prefs with
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "5a17c0ffee42d00d")
        // Ends any earlier process first, so the port is free for the new one.
        stop()
        data = Files.createTempDirectory("server").toFile()
        // A fresh copy per start keeps one test's edits out of the next.
        File("stubs/server/data").copyRecursively(data)
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs the server's single source file with this JVM's own java launcher, passing the port
        // and the data folder, and writes its output to a log.
        process = ProcessBuilder(java, "stubs/server/Server.java", port.toString(), data.path)
            .redirectErrorStream(true).redirectOutput(File("target/stand-in-server.log")).start()
        // Up to 400 tries 50 ms apart, about 20 seconds, until a TCP connect succeeds; a process
        // that has died fails at once.
        repeat(400) {
            check(process!!.isAlive) { "stand-in server exited: is port $port taken? see target/stand-in-server.log" }
            try {
                Socket("127.0.0.1", port).close()
                return
            } catch (e: IOException) {
                Thread.sleep(50)
            }
        }
        error("stand-in server did not start")
    }

    fun stop() {
        process?.destroy()
        // Waiting for the exit lets the port close before a following start binds it.
        process?.waitFor()
        process = null
    }
}

/**
 * Robolectric's native graphics look their JNI classes up on first use; a first use on one of the
 * image loader's worker threads can abort the JVM. NATIVE-graphics tests call this on the main
 * thread before the app starts.
 */
fun warmUpNativeGraphics() {
    val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
    val buffer = ByteBuffer.allocate(bitmap.byteCount)
    bitmap.copyPixelsToBuffer(buffer)
    buffer.rewind()
    bitmap.copyPixelsFromBuffer(buffer)
    // With zero bytes nothing is decoded, but the decoder is still used once on this thread.
    BitmapFactory.decodeByteArray(ByteArray(0), 0, 0)
}

/** Runs the main looper for [ms] while work on other threads goes on. */
fun settle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        // idleFor advances the looper's clock by 100 ms and runs what came due, and the sleep
        // gives worker threads real time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** Runs the main looper until [done] holds; fails after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // The deadline is checked only after done() fails, so done() always runs at least once,
        // and a last round may start just before the deadline.
        if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in $timeoutMs ms")
        settle(100)
    }
}

/** Logs in through the app's own login call (the one the login panel makes), as a stand-in account. */
fun logIn(email: String = "jana.novakova@example.cz", password: String = "Heslo123") {
    // The login call takes a lowercase hex SHA-1 of the password, with each byte as two digits,
    // for example 0x0a as "0a".
    val hash = MessageDigest.getInstance("SHA-1").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }
    val result = runBlocking { App.dataManager().loginUser(email, hash) }
    // Fails at once with the server's code and text, not later as a timeout somewhere else.
    check(result.isOk()) { "login failed: ${result.code} ${result.text}" }
}

/** Starts the app logged in and waits until the home page has loaded the library from the server. */
fun startLoggedIn(): MainActivity = startLoggedInController().get()

/** [startLoggedIn], keeping the controller (to pause, resume or hand a new intent to the activity). */
fun startLoggedInController(): ActivityController<MainActivity> {
    logIn()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    waitFor(30000) { App.library.state == Library.LoadState.Finished }
    return controller
}

/** Downloads issue [id] through the app's download manager and waits until it is stored. */
fun downloadIssue(id: String): LibraryItem {
    val item = App.library.findItem(id)!!
    App.downloadManager.startDownload(item)
    // A task leaving the manager only means it ended, so isDownloaded is checked afterwards.
    waitFor(30000) { App.downloadManager.findTask(item) == null }
    check(item.isDownloaded) { "issue $id not downloaded" }
    return item
}

/** The bound holder at [position], scrolled into view. */
fun RecyclerView.holderAt(position: Int): RecyclerView.ViewHolder {
    scrollToPosition(position)
    settle(300)
    return findViewHolderForAdapterPosition(position)!!
}

/** The bound holder of the home page's first row of [type] (an Item type), scrolled into view; null without one. */
fun MainActivity.homeRow(type: Int): RecyclerView.ViewHolder? {
    val home = homeFragment!!
    // Searches the adapter's items rather than the views, so rows off screen are found too.
    val i = home.adapter.items.indexOfFirst { it.type == type }
    return if (i < 0) null else home.recyclerView.holderAt(i)
}

/** The cover cell of issue [id] in the home page's Latest issues strip, scrolled into view. */
fun MainActivity.cover(id: String): IssueViewHolder {
    val strip = homeRow(Item.ListData) as IssueListViewHolder
    // Two scrolls: first the strip row into view in the home list, then the issue's cell within
    // the strip; an unknown id gives index -1, and holderAt fails on it.
    return strip.recyclerView.holderAt(strip.issues.indexOfFirst { it.id == id }) as IssueViewHolder
}

/** Taps item [id] of the drawer menu, once the shared 500 ms tap guard has passed. */
fun MainActivity.tapDrawer(id: Int) {
    settle(600)
    findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
}

/** Shows pager position [position] and taps the reader's menu item [action] once the page is drawn. */
fun IssueActivity.tap(action: Int, position: Int = viewPager.currentItem) {
    viewPager.setCurrentItem(position, false)
    // The action works on the page shown, so the click waits until that position's page view has
    // its image.
    waitFor { (0 until viewPager.childCount).map { viewPager.getChildAt(it) }.any { it is IssuePageView && it.tag == position && it.getImage() != null } }
    shadowOf(this).clickMenuItem(action)
    waitFor { !bookmarkPending }
    settle(200)
}

/** Opens [item] as the app does and starts the reader it asks for; waits for its pages if it is downloaded. */
fun openReader(from: Activity, item: LibraryItem, page: Int? = null): ActivityController<IssueActivity> {
    settle(600) // past the shared 500 ms tap guard
    IssueActivity.openIssue(from, item, page)
    // openIssue only records a start request; the reader is built from the intent taken from the
    // shadow.
    val controller = Robolectric.buildActivity(IssueActivity::class.java, shadowOf(from).nextStartedActivity).setup()
    // Only a downloaded issue has pages to wait for; otherwise the controller comes back right
    // after setup.
    if (item.isDownloaded) waitFor { controller.get().viewPager.adapter != null }
    return controller
}

/** Turns the device to [qualifiers] ("+land", "+port") and lets the reader lay out again. */
fun rotate(controller: ActivityController<IssueActivity>, qualifiers: String) {
    RuntimeEnvironment.setQualifiers(qualifiers)
    controller.configurationChange()
    settle(300)
}

/** Clicks [button] of the dialog shown last. */
fun clickDialog(button: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    settle(100)
}

/** Clicks the first item of the popup menu shown last. */
fun clickFirstPopupMenuItem() {
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    // Calls the popup's item listener directly with item 0, which is where a tap on that row
    // leads.
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
}

/** What a new start does: a new DataManager reads the library from its files. */
fun reloadLibraryFromFiles() {
    // A new DataManager holds nothing in memory, so the library has to come from its stored files.
    App.instance.dataManager = DataManager(App.instance)
    runBlocking { App.library.loadFromFile() }
}
