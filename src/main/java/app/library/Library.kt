/*
 * Holds an in-memory model of a library of issues, magazines, reading-progress items and
 * bookmarks, built from two gzip-compressed JSON array files. loadFromFile reads the magazines
 * file and then the library file off the main thread, and loadItems rebuilds items, magazineRefs,
 * bookmarks and pendingItems from the library data. Matching objects from the previous items list
 * are reused, so their download state carries over. updateFrom merges a further JSON array into
 * copies of the current lists and swaps them in only when new items appear. Changes to state go to
 * a weakly held listener, and isUsable combines loaded, ready and state.
 */
package app.library

import android.graphics.Color
import android.text.TextUtils
import app.analytics.Analytics
import app.analytics.BookmarksForIssueTask
import app.config.userPropertyName
import app.data.ApiResult
import com.google.firebase.analytics.FirebaseAnalytics
import cz.dornetix.ikiosek.App
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.zip.GZIPInputStream
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray

class Library(val libraryFile: File, val magazinesFile: File) {

    interface LibraryListener {
        /**
         * Called from the state setter on whichever thread assigns state; updateFrom assigns it on
         * Main.
         */
        fun onStateChanged(library: Library, state: LoadState)
    }

    /**
     * Declaration order matters because isUsable and updateFrom compare states with >= and <, so
     * inserting or moving a constant changes those checks.
     */
    enum class LoadState {
        None, Started,
        Initialized, Partial1, Partial2,
        Updating, Finished, Error
    }

    companion object {
        /**
         * Copies the first min(count, size) bookmarks, which are the newest because loadItems
         * sorts them. For example, 3 bookmarks and count 10 give 3, and a negative count gives an
         * empty list.
         */
        fun takeBookmarks(library: Library, count: Int = 10): ArrayList<Bookmark> {
            val s = if (library.bookmarks.size < count) library.bookmarks.size else count
            val list = ArrayList<Bookmark>()
            for (i in 0 until s) {
                list.add(library.bookmarks[i])
            }
            return list
        }
    }

    class ItemDateComparator : Comparator<LibraryItem> {
        override fun compare(i1: LibraryItem, i2: LibraryItem): Int {
            // The arguments are swapped so the order is newest first.
            return java.lang.Long.compare(i2.publishTime, i1.publishTime)
        }
    }

    class BookmarkDateComparator : Comparator<Bookmark> {
        override fun compare(b1: Bookmark?, b2: Bookmark?): Int {
            // Orders by timestamp, newest first, like ItemDateComparator; a null argument throws
            // NullPointerException.
            return java.lang.Long.compare(b2!!.timestamp, b1!!.timestamp)
        }
    }

    /**
     * Set through updateReady and cleared by stop.
     */
    var ready: Boolean = false
    /**
     * Becomes true once loadItems finishes, and then isUsable is true whatever the state.
     */
    var loaded: Boolean = false
    var pending: Boolean = false
    var listener: WeakReference<LibraryListener>? = null
    var loadResult: ApiResult? = null
    var scope: CoroutineScope? = null
    /**
     * stop() cancels the children of this job.
     */
    val job = SupervisorJob()

    /**
     * Filled from magazinesFile by loadMagazines; unlike magazineRefs, it does not depend on which
     * magazines the items reference.
     */
    var magazines: ArrayList<Magazine> = ArrayList()
        private set
    /**
     * This is the live list. A later load assigns a new list, so earlier callers keep the old
     * one.
     */
    var items: ArrayList<LibraryItem> = ArrayList()
        private set

    /**
     * Items whose info has a nonzero openedTime, sorted with ItemProgressComparator; rebuilt by
     * loadItems, and by updateFrom when new items arrive.
     */
    var pendingItems: ArrayList<LibraryItem> = ArrayList()
        private set

    /**
     * One entry per distinct magazine id among the items, in Magazine's natural order.
     */
    var magazineRefs: ArrayList<Magazine> = ArrayList()
        private set

    /**
     * Parts of downloaded items, newest first.
     */
    var bookmarks: ArrayList<Bookmark> = ArrayList()

    var state: LoadState = LoadState.None
        /**
         * Writes are serialized, and the listener runs inside the lock; if it has been collected,
         * nobody is notified.
         */
        @Synchronized
        set(v) {
            field = v
            listener?.get()?.onStateChanged(this, v)
        }

    fun itemCount(): Int {
        return items.size
    }

    fun takeBookmarks(count: Int = 10) = takeBookmarks(this, count)

    /** Runs one library refresh (UpdateDataJob) in a child of the caller's scope, so stop() ends it. */
    suspend fun update(fullSync: Boolean) = coroutineScope { UpdateDataJob(this@Library, fullSync).run(this) }

    /** Cancels the running update. */
    fun stop() {
        job.cancelChildren()
        ready = false
    }

    fun findItem(id: String?): LibraryItem? {
        // A null or empty id returns null without scanning, and otherwise the first match wins.
        if (!TextUtils.isEmpty(id)) {
            items.forEach {
                if (it.id == id) {
                    return it
                }
            }
        }
        return null
    }

    fun isUsable(): Boolean {
        // && binds tighter than ||, so this reads loaded || (ready && state >= Partial2 &&
        // itemCount() > 0); with loaded false, ready true and state Partial1 it is false.
        return loaded || ready && state >= LoadState.Partial2 && itemCount() > 0
    }

    /**
     * Returns 0 after a successful read, or -2 when the library file cannot be read or parsed. Any
     * exception thrown by loadMagazines or loadItems also gives -2.
     */
    suspend fun loadFromFile(): Int {
        val time = System.currentTimeMillis()
        try {
            loadMagazines()
            // File reading runs on IO, and JSON-to-object work runs on Default.
            return withContext(Dispatchers.IO) {
                var result = readApiResult(libraryFile)
                val array = result.array
                if (array != null) {
                    withContext(Dispatchers.Default) {
                        loadItems(array, time)
                    }
                }
                result.code
            }
        } catch (ex: Exception) {
            return -2
        }
    }

    private val exceptionHandler: CoroutineExceptionHandler = IgnoreErrorHandler()

    /**
     * Discards every exception it is handed.
     */
    private class IgnoreErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // ignore
        }
    }

    private suspend fun loadItems(array: JSONArray, time: Long) {

        val itemsList = ArrayList<LibraryItem>()
        val magsList = ArrayList<Magazine>()
        val partsList = ArrayList<Bookmark>()

        var downloadedCount = 0
        val c = array.length()
        for (k in 0 until c) {
            val it = array.getJSONObject(k)
            val item = LibraryItem.fromJson(it)
            // Objects that fromJson rejects are skipped.
            if (item == null) continue
            // Matches against the current list, so an existing object is updated in place and
            // kept, and references to it stay valid.
            val found = items.firstOrNull { p -> p.isSameItem(item) }
            if (found != null) {
                found.updateFrom(item)
                itemsList.add(found)
                // Copies the stored flag onto the fresh item, so the bookmark check below sees it.
                item.isDownloaded = found.isDownloaded
                if (found.isDownloaded) downloadedCount++
            } else {
                val itemInfo = LibraryItemInfo(item.id)
                // If no saved info loads, isDownloaded keeps LibraryItem's default.
                if (itemInfo.load()) {
                    item.info = itemInfo
                    item.isDownloaded = App.dataManager.isIssueDownloaded(itemInfo)
                }
                itemsList.add(item)
                if (item.isDownloaded) downloadedCount++
            }
            // Keeps the first magazine seen for each id.
            if (magsList.find {
                    it.sameIdAs(item.magazine)
                } == null) {
                magsList.add(item.magazine)
            }
            if (item.isDownloaded) {
                // Bookmarks are read only for downloaded items, on IO.
                var itemBookmarks = withContext(Dispatchers.IO) {
                    BookmarksForIssueTask(App.dataManager, item).invoke()
                }
                item.parts = itemBookmarks
                if (itemBookmarks != null) partsList.addAll(itemBookmarks)
            }
        }

        magsList.sort()
        if (partsList.size > 1) {
            Collections.sort(partsList, BookmarkDateComparator())
        }

        pendingItems = ArrayList()
        for (it in itemsList) {
            // A missing info or an openedTime of 0 means the item was never opened.
            if ((it.info?.openedTime ?: 0L) != 0L) {
                pendingItems.add(it)
            }
        }
        if (pendingItems.size > 1) {
            Collections.sort(pendingItems, ItemProgressComparator())
        }
        if (itemsList.size > 1) {
            Collections.sort(itemsList, ItemDateComparator())
        }

        // The new lists are assigned together only after all sorting is done.
        items = itemsList
        magazineRefs = magsList
        bookmarks = partsList
        loaded = true

        // The item, downloaded and magazine counts are reported as strings.
        FirebaseAnalytics.getInstance(Analytics.applicationContext)
            .also { a ->
                a.setUserProperty(userPropertyName(9), items.size.toString())
                a.setUserProperty(userPropertyName(10), downloadedCount.toString())
                a.setUserProperty(userPropertyName(11), magazineRefs.size.toString())
            }
    }

    fun updateReady(ready: Boolean) {
        if (this.ready != ready) this.ready = ready
    }

    suspend fun loadMagazines() {
        // If the file cannot be read, magazines stays unchanged.
        withContext(Dispatchers.IO) {
            var result = readApiResult(magazinesFile)
            val array = result.array
            if (array != null) {
                withContext(Dispatchers.Default) {
                    val list = ArrayList<Magazine>()
                    val c = array.length()
                    for (i in 0 until c) {
                        val obj = array.getJSONObject(i)
                        // id, name and url are required, and a missing key throws JSONException,
                        // which loadFromFile turns into -2.
                        val id = obj.getInt("id")
                        val name = obj.getString("name")
                        val color = obj.optString("title_color")
                        val url = obj.getString("url")
                        lateinit var m: Magazine
                        // A missing or empty title_color gives color 0; any other value goes to
                        // Color.parseColor, which throws IllegalArgumentException for an
                        // unrecognized string.
                        if (TextUtils.isEmpty(color)) {
                            m = Magazine(id, name, 0, url)
                        } else {
                            m = Magazine(id, name, Color.parseColor(color), url)
                        }
                        list.add(m)
                    }
                    list.sort()
                    magazines = list
                }
            }
        }
    }

    fun removeBookmark(bookmark: Bookmark) {
        // Removes only the first bookmark that isSameAs matches, deletes the file named by its
        // page in the item's bookmark directory, and drops that part from the item.
        val itr = bookmarks.iterator()
        while (itr.hasNext()) {
            val bm = itr.next()
            if (bm.isSameAs(bookmark)) {
                itr.remove()
                val file =
                    App.dataManager.getBookmarkDirectory(bookmark.id)
                val f = File(file.absolutePath + File.separator + bookmark.page)
                f.delete()
                findItem(bookmark.id)?.removePart(bookmark.page)
                break
            }
        }
    }

    private fun readApiResult(file: File): ApiResult {
        try {
            // Decompresses the whole file into memory in 64 kB chunks and then parses it as one
            // JSON array. On success it returns code 0; any exception becomes an error with code
            // -2 and the message.
            var s = GZIPInputStream(FileInputStream(file))
            val bo = ByteArrayOutputStream()
            val buffer = ByteArray(64 * 1024) // 64kB
            var len: Int
            while (s.read(buffer).also { len = it } != -1) {
                bo.write(buffer, 0, len)
            }
            bo.flush()
            bo.close()
            s.close()
            val array = JSONArray(String(bo.toByteArray()))
            return ApiResult(0, null, array)
        } catch (ex: Exception) {
            return ApiResult.error(-2, ex.localizedMessage)
        }
    }

    suspend fun updateFrom(array: JSONArray, notify: Boolean) {
        withContext(Dispatchers.Default) {
            // Works on copies, but existing items are updated in place, so that change is visible
            // through the old lists at once.
            val itemsList = ArrayList(items)
            val magsList = ArrayList(magazineRefs)
            var count = 0
            val c = array.length()
            for (k in 0 until c) {
                val obj = array.getJSONObject(k)
                val item = LibraryItem.fromJson(obj)
                if (item == null) continue
                val itemInList = itemsList.find { li -> li.isSameItem(item) }
                if (itemInList != null) {
                    itemInList.updateFrom(item)
                } else {
                    val itemInfo = LibraryItemInfo(item.id)
                    if (itemInfo.load()) {
                        item.info = itemInfo
                        item.isDownloaded = App.dataManager.isIssueDownloaded(itemInfo)
                    }
                    itemsList.add(item)
                    // Counts only items not already present, and only these can add a magazine.
                    count++
                    if (magsList.find {
                            it.sameIdAs(item.magazine)
                        } == null) {
                        magsList.add(item.magazine)
                    }
                }
            }
            // When no new item arrived, the lists are not reassigned and pendingItems is not
            // rebuilt; bookmarks are never touched here.
            if (count > 0) {
                pendingItems = java.util.ArrayList()
                for (it in itemsList) {
                    if ((it.info?.openedTime ?: 0L) != 0L) {
                        pendingItems.add(it)
                    }
                }
                if (pendingItems.size > 1) {
                    Collections.sort(pendingItems, ItemProgressComparator())
                }
                if (itemsList.size > 1) {
                    Collections.sort(itemsList, ItemDateComparator())
                }
                items = itemsList

                magsList.sort()
                magazineRefs = magsList

                withContext(Dispatchers.Main) {
                    // Only states from Partial2 up to Updating move to Updating. For example,
                    // Partial2 becomes Updating, while Finished and Error stay as they are.
                    if (notify && state >= LoadState.Partial2 && state < LoadState.Finished) {
                        state = LoadState.Updating
                    }
                }
            }
        }
    }
}
