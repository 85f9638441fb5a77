/*
 * DataManager keeps the on-disk library cache and the per-item issue directories under the app's
 * files directory, and reaches the backend through callFunction, which posts JSON through
 * DoApiCallTask. downloadLibraryData pages through each provider key, merges the items and, only
 * when all succeed, hands them to LibraryDownload to be stored gzip-compressed. downloadIssueData
 * asks for an item's download details, then IssueDownload and PageBatchDownload fetch its pages in
 * parallel batches into the item directory. These tasks share Ref holders for the result, the byte
 * total, the page size and a counter. loadThumb and loadImage later read those page files back,
 * XOR them with the device id and decode them into bitmaps. Every signed request relies on the
 * userId getter, which only yields a value after loginUser has stored one through LoginResultTask.
 */
package app.analytics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.util.Size
import app.data.ApiResult
import app.data.AppVersionUtils
import app.data.HttpClientHolder
import app.library.Library
import app.library.LibraryItem
import app.library.LibraryItemInfo
import app.library.LibraryItemMetadata
import app.prefs.Prefs
import com.google.firebase.analytics.FirebaseAnalytics
import cz.dornetix.ikiosek.App
import cz.dornetix.ikiosek.R
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the Context used for preferences, connectivity checks, strings and file locations. All
 * paths derive from context.filesDir, so instances built from the same context share files, but
 * each keeps its own in-memory libraryCache.
 */
class DataManager(@JvmField val context: Context) {

    /**
     * Built from the entries "l" and "m" in filesDir. Its libraryFile receives the gzip library
     * text from LibraryDownload and its magazinesFile the gzip asset from downloadMagazineData.
     * Its bookmarks list is pruned by deleteIssue and cleared by deleteAllIssues.
     */
    @JvmField
    val libraryCache = Library(File(context.filesDir.absolutePath + File.separator + "l"), File(context.filesDir.absolutePath + File.separator + "m"))

    /**
     * Root of all downloaded content. Each item gets issuesDir/<id>, holding numbered page files
     * and a "b" bookmark subdirectory, so removing this tree removes pages and bookmarks together.
     */
    @JvmField
    val issuesDir = File(context.filesDir.absolutePath + File.separator + "i")

    // Calls a backend function; fails with -3 when offline and with -2 on any exception.
    internal suspend fun callFunction(function: String, params: JSONObject): ApiResult {
        if (!AppVersionUtils.isOnline(context)) {
            // -3 is returned without attempting a request.
            return ApiResult.error(-3, context.getString(R.string.error_no_connection))
        }
        // The HTTP status is not inspected here. A reply whose body is not JSON, or lacks "status"
        // or "status_message", throws inside ApiResponseTask and is reported as -2 with the
        // exception's message.
        return try {
            withContext(Dispatchers.IO) {
                DoApiCallTask(function, params).invoke()
            }
        } catch (e: Exception) {
            ApiResult.error(-2, e.localizedMessage)
        }
    }

    /**
     * Runs on the Default dispatcher. BitmapFactory yields null for bytes it cannot decode, and
     * exceptions or an OutOfMemoryError from a large image are also turned into null, so callers
     * only need to test for null.
     */
    suspend fun decodeBitmap(array: ByteArray): Bitmap? {
        return try {
            withContext(Dispatchers.Default) {
                BitmapFactory.decodeByteArray(
                    array,
                    0,
                    array.size
                )
            }
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            null
        }
    }

    /**
     * XOR is its own inverse, so the same call encodes and decodes. The key index runs modulo
     * key.length - 1, so the key's last character is never used: a 5-character key cycles through
     * indices 0..3. A 1-character key makes the modulus zero and throws ArithmeticException. The
     * userId getter repeats this indexing, so the two must change together.
     */
    fun xorWithKey(input: ByteArray, key: String): ByteArray {
        val result = ByteArray(input.size)
        val keyLength = key.length - 1
        input.indices.forEach { i ->
            val newInt = input[i].toInt() xor key[i % keyLength].code
            // toByte keeps only the low 8 bits of the XOR, so a key character above 255 acts as
            // its low byte.
            result[i] = newInt.toByte()
        }
        return result
    }
    
    suspend fun deleteAllIssues() {
        // In-memory bookmarks and the download queue are cleared before the files are deleted. The
        // items then lose their downloaded state.
        libraryCache.bookmarks.clear()
        App.downloadManager().cancelAll()
        withContext(Dispatchers.IO) {
            AppVersionUtils.deleteRecursive(issuesDir)
            // clearIssueFlagsCoroutine runs nested inside the IO block, so the caller resumes only
            // after both the deletion and the flag reset have finished.
            withContext(Dispatchers.Default) {
                clearIssueFlagsCoroutine(this@DataManager)
            }
        }
    }

    suspend fun getDownloadedIssuesSize(): Long {
        // A missing issuesDir yields no regular files, so the result is then 0.
        return withContext(Dispatchers.IO) {
            // Counts every file under issuesDir, including nested ones.
            issuesDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        }
    }

    /**
     * Fetches providers in providerKeys order and concatenates their item arrays. start is taken
     * before the first request, so the duration that LibraryDownload logs covers every provider
     * request and the cache write.
     */
    suspend fun downloadLibraryData(): ApiResult {
        val start = System.currentTimeMillis()
        val allItems = JSONArray()
        // Replaced only by the first failing provider's result or, in the catch, by -2.
        var result = ApiResult(0)
        try {
            for (provider in providerKeys) {
                val apiResult = downloadLibraryDataForProvider(provider)
                val providerItems = apiResult.json()
                // Stops at the first provider that fails or returns no array. That failure becomes
                // the overall result.
                if (apiResult.isOk() && providerItems != null) {
                    for (i in 0 until providerItems.length()) {
                        allItems.put(providerItems.getJSONObject(i))
                    }
                } else {
                    result = apiResult
                    break
                }
            }
            // The cache is only updated when every provider succeeded. Round-tripping through a
            // string hands updateFrom a fresh array; the text is also written to the cache file.
            if (result.isOk()) {
                val text = allItems.toString()
                withContext(Dispatchers.IO) {
                    libraryCache.updateFrom(JSONArray(text), false)
                    // Runs after updateFrom on the IO dispatcher. It writes the same text to
                    // libraryFile, marks the cache loaded, records the time under preference "6"
                    // and logs the item count.
                    LibraryDownload(text, this@DataManager, Ref.ObjectRef(), start, allItems).run()
                }
            }
            // Logs an analytics event only for a provider failure, with the numeric code sent as
            // text under error_type.
            if (result.isError()) {
                val bundle = Bundle()
                bundle.putString("error_type", result.code.toString())
                var message = result.message
                // Firebase Analytics parameter values are limited to 100 characters.
                if (message != null && message.length > 100) {
                    message = message.substring(0, 100)
                }
                bundle.putString("error_message", message)
                FirebaseAnalytics.getInstance(Analytics.applicationContext)
                    .logEvent("library_download_error", bundle)
            }
        } catch (f: Exception) {
            // An exception from a request, the cache update, the file write or the analytics call
            // replaces result with -2. No error event is logged for this path.
            result = ApiResult.error(-2, f.localizedMessage)
        }
        return result
    }

    /**
     * Repeats one JSON body for every page, changing only offset. On success it returns all of the
     * provider's items as the result's data, which downloadLibraryData reads back through json().
     */
    suspend fun downloadLibraryDataForProvider(provider: String?): ApiResult {
        val allItems = JSONArray()
        val count = 50
        var offset = 0
        var result = ApiResult(-1)
        return try {
            // userId is null when nothing is stored or decoding fails. JSONObject.put with a null
            // value removes the key, and the signature is then computed with the text null in
            // place of the id.
            val userId = this.userId
            // The signature is AppVersionUtils.sha256 over the user id, the service name and a
            // fixed suffix joined by "|". downloadIssueData and partialLibraryUpdate build it the
            // same way, so a change must be made in all three.
            val signature = AppVersionUtils.sha256("$userId|cnc|IKIOSEK_SECRET_PLACEHOLDER")
            val data = JSONObject()
            data.put("user_id", userId)
            data.put("signature", signature)
            data.put("service", "cnc")
            data.put("provider", provider)
            // Must equal count. Otherwise the short-page test below ends paging too early or too
            // late.
            data.put("count", count)
            // Worked example with 120 items: offset 0 returns 50, offset 50 returns 50, offset 100
            // returns 20. Since 20 is under 50, paging stops after three calls with offset at 120.
            while (true) {
                data.put("offset", offset)
                result = withContext(Dispatchers.IO) {
                    callFunction("getLibrary", data)
                }

                if (result.isError()) break
                // A successful call without a text body is reported as -4.
                val d = result.text() ?: return ApiResult.fromCode(-4)
                // Text that is not JSON, or lacks a "library" array, throws here and is reported
                // as -2 by the catch below.
                val contentList = JSONObject(d)

                val library = contentList.getJSONArray("library")
                // Each page goes into the cache as soon as it arrives, so earlier pages are kept
                // even if a later page fails.
                libraryCache.updateFrom(library, true)
                for (i in 0 until library.length()) {
                    allItems.put(library.getJSONObject(i))
                }
                // The offset advances by what was actually received. When the total is an exact
                // multiple of 50, one extra empty page is fetched to detect the end.
                offset += library.length()
                // a page shorter than requested is the last one
                val reachedEnd = library.length() < count
                if (reachedEnd) break
            }
            // On a failed page, the error result is returned instead of the partial list.
            if (!result.isError()) {
                result = ApiResult(0, null, allItems)
            }
            result
        } catch (f: Exception) {
            ApiResult.error(-2, f.localizedMessage)
        }
    }

    // The stored user id is Base64 text XORed with the device's Android id.
    private val userId: String?
        get() {
            return try {
                val sharedPrefs =
                    context.getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
                // No stored id gives null. An exception while decoding, such as invalid Base64 or
                // a null Android id, also gives null rather than failing the caller.
                val userId = sharedPrefs.getString("3", null)
                if (userId != null) {
                    val androidId = Settings.Secure.getString(
                        context.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )
                    // Reverses loginUser: Base64-decode, then XOR with the Android id using the
                    // same length - 1 modulus as xorWithKey.
                    val userArr = Base64.decode(userId, Base64.DEFAULT)
                    val bos = ByteArrayOutputStream()
                    for (i in userArr.indices) {
                        val byteValue = userArr[i].toInt()
                        // Worked example: with a 16-character Android id, bytes 0 to 14 use
                        // characters 0 to 14 and byte 15 wraps back to character 0.
                        val byteAndroidId =
                            androidId[i % (androidId.length - 1)].code
                        bos.write(byteValue xor byteAndroidId)
                    }
                    bos.close()
                    // The Kotlin String constructor decodes the XORed bytes as UTF-8.
                    String(bos.toByteArray())
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }

    suspend fun isIssueDownloaded(info: LibraryItemInfo): Boolean {
        var downloaded = false
        try {
            withContext(Dispatchers.IO) {
                // The directory is looked up by info.libraryId, while pages are written under
                // getItemDirectory(item.id). The check only sees the files when those ids match.
                val issueDir = getItemDirectory(info.libraryId)
                if (issueDir.exists() && issueDir.isDirectory) {
                    // A missing directory or a failed listing leaves downloaded false.
                    val files = issueDir.listFiles()
                    if (files != null) {
                        var totalSize: Long = 0
                        for (file in files) {
                            // Only direct files count. Subdirectories and the files named "0" and
                            // "00" are left out of the sum.
                            if (!file.isDirectory && file.name != "0" && file.name != "00") {
                                totalSize += file.length()
                            }
                        }
                        // The issue counts as downloaded only when the summed size equals the
                        // stored byte total exactly. Any exception also yields false.
                        downloaded = info.downloadedSize == totalSize
                    }
                }
            }
        } catch (e: Exception) {
        }
        return downloaded
    }

    /**
     * Removes the item's bookmarks from the in-memory list and assigns the list back through the
     * bookmarks setter. It then deletes the item directory, including its "b" bookmark folder, and
     * resets the item's state. IssueDownload also calls this to undo a failed download.
     */
    suspend fun deleteIssue(item: LibraryItem) {
        val bookmarks = libraryCache.bookmarks
        // Walks backwards so removals cannot shift entries that have not been visited yet.
        for (i in bookmarks.size - 1 downTo 0) {
            val bookmark = bookmarks[i]
            if (bookmark.id == item.id) {
                bookmarks.remove(bookmark)
            }
        }
        libraryCache.bookmarks = bookmarks
        withContext(Dispatchers.IO) {
            val magDir = getItemDirectory(item.id)
            AppVersionUtils.deleteRecursive(magDir)
            // Flags are reset only after deleteRecursive returns, inside the same IO block.
            item.isDownloaded = false
            item.info = null
            item.parts = null
        }
    }

    /**
     * Lives inside the item directory, so deleteIssue and deleteAllIssues also remove bookmark
     * files. BookmarksForIssueTask reads this path.
     */
    fun getBookmarkDirectory(itemId: String): File {
        return File(
            issuesDir.absolutePath + File.separator + itemId + File.separator + "b"
        )
    }

    /**
     * The directory is neither checked nor created here, and itemId is used as a path segment
     * exactly as given.
     */
    fun getItemDirectory(itemId: String): File {
        return File(issuesDir.absolutePath + File.separator + itemId)
    }

    /**
     * Returns null on any failure, including a missing page file, a corrupt gzip stream or a
     * length prefix too large or negative to allocate.
     */
    suspend fun loadThumb(item: LibraryItem, n: Int): Bitmap? {
        return try {
            withContext(Dispatchers.IO) {
                val magazineDir = issuesDir.absolutePath + File.separator + item.id
                // Page records live in gzip files named n + 1, so n is zero-based. The record
                // starts with an int length followed by that many thumbnail bytes.
                val input = DataInputStream(GZIPInputStream(FileInputStream(File(magazineDir, "${n + 1}"))))
                val length = input.readInt()
                val b = ByteArray(length)
                var position = 0
                // read may return fewer bytes than asked, so it loops until the buffer is full or
                // the stream ends. On early end the rest of the buffer stays zero.
                while (position < b.size) {
                    val read = input.read(b, position, b.size - position)
                    if (read < 0) break
                    position += read
                }
                input.close()
                withContext(Dispatchers.Default) {
                    val bitmap = Ref.ObjectRef<Bitmap?>()
                    // LoadThumbTask XORs the bytes with the device id and decodes them, leaving
                    // the holder null when decoding fails.
                    LoadThumbTask(this@DataManager, b, bitmap).invoke()
                    bitmap.element
                }
            }
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            null
        }
    }

    /**
     * Reads the full page image from the same file as loadThumb. Because n is zero-based, page 0
     * is the file named 1.
     */
    suspend fun loadImage(item: LibraryItem, n: Int): Bitmap? =
        try {
            withContext(Dispatchers.IO) {
                val magazineDir = issuesDir.absolutePath + File.separator + item.id
                val input = DataInputStream(
                    GZIPInputStream(
                        FileInputStream(
                            File(magazineDir, "${n + 1}")
                        )
                    )
                )
                // Skips the thumbnail block, using its own length prefix, to reach the full image.
                input.skipBytes(input.readInt()) // skip header
                // The canvas size, the image size and the image position follow; the image bytes
                // come after another int length.
                val canvasWidth = input.readUnsignedShort()
                val canvasHeight = input.readUnsignedShort()
                val width = input.readUnsignedShort()
                val height = input.readUnsignedShort()
                // The positions are read as signed shorts, so the image may be placed partly
                // outside the canvas, where drawing clips it.
                val posX = input.readShort()
                val posY = input.readShort()
                val length = input.readInt()
                val b = ByteArray(length)
                var position = 0
                while (position < b.size) {
                    val read = input.read(b, position, b.size - position)
                    if (read < 0) break
                    position += read
                }
                input.close()
                withContext(Dispatchers.Default) {
                    val bitmap = Ref.ObjectRef<Bitmap?>()
                    // Argument order matters: LoadImageTask takes the canvas size as width and
                    // height right after the bytes, and the image size later as imageWidth and
                    // imageHeight.
                    LoadImageTask(this@DataManager, b, canvasWidth, canvasHeight, posX, posY, bitmap, width, height, n).invoke()
                    bitmap.element
                }
            }
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            null
        }

    /**
     * Reports onStart, requests the item's download details and hands a successful response to
     * IssueDownload, whose outcome comes back through a shared holder. Results built here and by
     * IssueDownload carry the item as data. An error from getIssue itself is returned exactly as
     * callFunction produced it.
     */
    suspend fun downloadIssueData(
        item: LibraryItem,
        progressListener: DownloadManager.ProgressListener,
    ): ApiResult {
        var result: ApiResult
        try {
            val start = System.currentTimeMillis()
            withContext(Dispatchers.Main) {
                // onStart runs on the main thread before any network work begins.
                downloadStartProgressCoroutine(progressListener)
            }
            val userId = this.userId
            val sum =
                AppVersionUtils.sha256("$userId|cnc|IKIOSEK_SECRET_PLACEHOLDER")
            val data = JSONObject()
            data.put("user_id", userId)
            data.put("signature", sum)
            data.put("service", "cnc")
            data.put("provider", item.provider)
            data.put("redirect", false)
            data.put("item_id", item.id)
            val params = JSONObject()
            // Current Unix time in seconds, narrowed to Int.
            params.put("timestamp", (System.currentTimeMillis() / 1000).toInt())
            params.put("c_type", item.contentType)
            params.put("format", "webp")
            data.put("details", params)
            result = withContext(Dispatchers.IO) {
                callFunction("getIssue", data)
            }
            // Only a successful response with data is handed to IssueDownload. A success without
            // data becomes -4, carrying the item.
            if (result.isOk()) {
                if (result.data != null) {
                    // IssueDownload reads the response from this holder and overwrites it with its
                    // own outcome, which becomes the return value.
                    val state = Ref.ObjectRef<ApiResult>().apply { element = result }
                    result = withContext(Dispatchers.Default) {
                        IssueDownload(state, this@DataManager, item, start, progressListener).run()
                        state.element
                    }
                } else {
                    result = ApiResult(-4, null, item)
                }
            }
        } catch (f: Exception) {
            result = ApiResult(-2, f.localizedMessage, item)
        }
        return result
    }

    /**
     * Sends count and the whole providerKeys list in one getLibraryUpdate request. A successful
     * response with data is passed to partialLibraryUpdateCoroutine together with updateStart.
     */
    suspend fun partialLibraryUpdate(count: Int): ApiResult {
        var result: ApiResult
        try {
            // Captured before the request and passed to partialLibraryUpdateCoroutine.
            val updateStart = System.currentTimeMillis()
            val userId = this.userId
            val hashSum =
                AppVersionUtils.sha256("$userId|cnc|IKIOSEK_SECRET_PLACEHOLDER")
            val body = JSONObject()
            body.put("user_id", userId)
            body.put("signature", hashSum)
            body.put("service", "cnc")
            body.put("provider", JSONArray(providerKeys))
            body.put("count", count)
            result = withContext(Dispatchers.IO) {
                callFunction("getLibraryUpdate", body)
            }
            if (result.isOk()) {
                if (result.data != null) {
                    withContext(Dispatchers.Default) {
                        // The holder is not read back afterwards, so this method returns the
                        // getLibraryUpdate result itself.
                        partialLibraryUpdateCoroutine(Ref.ObjectRef<ApiResult>().apply { element = result }, this@DataManager, updateStart)
                    }
                } else {
                    result = ApiResult.fromCode(-4)
                }
            }
        } catch (t: Exception) {
            result = ApiResult.error(-2, t.localizedMessage)
        }
        return result
    }

    suspend fun downloadMagazineData(): ApiResult {
        return withContext(Dispatchers.IO) {
            // 0 means success, -3 means offline, -2 means exception. Any other value is the HTTP
            // status code.
            var result = 0
            if (!AppVersionUtils.isOnline(context)) {
                result = -3
            } else {
                try {
                    System.currentTimeMillis()
                    // The response body is streamed straight into magazinesFile rather than held
                    // in memory.
                    val request =
                        HttpClientHolder.getInstance().buildRequest("https://firebasestorage.googleapis.com/v0/b/BUCKET_PLACEHOLDER/o/assets%2Ftitle_logo.json?alt=media",
                            null)
                    val resp = HttpClientHolder.getInstance().execute(request)
                    val body = resp.body
                    if (resp.isSuccessful && body != null) {
                        val input = body.source().inputStream()
                        // stored gzip-compressed
                        val fos = GZIPOutputStream(FileOutputStream(libraryCache.magazinesFile))
                        val b = ByteArray(65536)
                        var d: Int
                        // Copies in 64 KiB chunks until read returns -1.
                        while (input.read(b).also { d = it } != -1) {
                            fos.write(b, 0, d)
                        }
                        fos.flush()
                        fos.close()
                        resp.close()
                    } else {
                        // A failing status is returned as the code. A successful response without
                        // a body also returns its status, for example 200, instead of 0.
                        resp.close()
                        result = resp.code
                    }
                } catch (f: Exception) {
                    result = -2
                }
            }
            ApiResult.fromCode(result)
        }
    }

    /**
     * Posts the credentials to login. On success, LoginResultTask parses the reply, saves id,
     * username, password and name into Prefs and replaces the result with code 0.
     */
    suspend fun loginUser(emailOrName: String, pass: String): ApiResult {
        var result: ApiResult
        try {
            val data = JSONObject()
            data.put("username", emailOrName)
            data.put("password", pass)
            data.put("service", "cnc")
            val state = Ref.ObjectRef<ApiResult>()
            withContext(Dispatchers.IO) {
                LoginCall(state, this@DataManager, data).invoke()
            }
            result = state.element
            if (result.isOk()) {
                if (result.data != null) {
                    // Prefs.set stores the user id under "3" as Base64 of it XORed with the Android
                    // id, the layout the userId getter reads.
                    withContext(Dispatchers.Default) {
                        LoginResultTask(state, this@DataManager, emailOrName, pass).invoke()
                    }
                    // An exception inside LoginResultTask, for example a reply without "login" or
                    // "id", propagates out of withContext and becomes -2 in the catch below.
                    result = state.element
                } else {
                    result = ApiResult.fromCode(-4)
                }
            }
        } catch (f: Exception) {
            result = ApiResult.error(-2, f.localizedMessage)
        }
        return result
    }


    /**
     * Decodes one page image and draws it on a white canvas of the full page size at the given
     * offset, so an image smaller than its page gets white margins. The result is written into
     * target and stays null when decoding fails.
     */
    class LoadImageTask(
        private val manager: DataManager,
        private val bytes: ByteArray,
        private val width: Int,
        private val height: Int,
        private val offsetX: Short,
        private val offsetY: Short,
        private val target: Ref.ObjectRef<Bitmap?>,
        private val imageWidth: Int,
        private val imageHeight: Int,
        private val page: Int
    ) {
        suspend fun invoke() {
            val deviceId = AppVersionUtils.getDeviceId(manager.context)
            val data = manager.xorWithKey(bytes, deviceId)
            val bitmap = manager.decodeBitmap(data)
            if (bitmap != null) {
                // RGB_565 has no alpha channel, so transparent image pixels end up showing the
                // white fill.
                val combined = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                val canvas = Canvas(combined)
                val paint = Paint()
                paint.color = Color.WHITE
                paint.style = Paint.Style.FILL
                canvas.drawPaint(paint)
                canvas.drawBitmap(bitmap, offsetX.toFloat(), offsetY.toFloat(), paint)
                // Only combined, or its scaled copy, outlives this method; the decoded source is
                // recycled right after drawing.
                bitmap.recycle()
                // Preference "b" decides whether the image is downscaled; the app supplies the default
                App.ensureInitialized()
                val scaleByDefault = App.instance().lowPerformance
                val useScaled = manager.context
                    .getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
                    .getBoolean("b", scaleByDefault)
                if (useScaled) {
                    // Worked example: a 1200×1600 canvas becomes 720×960, since 1200 × 0.6 = 720
                    // and 1600 × 0.6 = 960.
                    val scaled = Bitmap.createScaledBitmap(
                        combined,
                        (combined.width.toFloat() * 0.6f).toInt(),
                        (combined.height.toFloat() * 0.6f).toInt(),
                        true
                    )
                    target.element = scaled
                } else {
                    target.element = combined
                }
            }
        }
    }

    /**
     * Performs the same device-id XOR and decode as LoadImageTask, but with no canvas or scaling;
     * target becomes null when decoding fails.
     */
    class LoadThumbTask(
        private val manager: DataManager,
        private val bytes: ByteArray,
        private val target: Ref.ObjectRef<Bitmap?>
    ) {
        suspend fun invoke() {
            val deviceId = AppVersionUtils.getDeviceId(manager.context)
            val data = manager.xorWithKey(bytes, deviceId)
            target.element = manager.decodeBitmap(data)
        }
    }

    /**
     * Stores the raw login result in target, so loginUser can read it after the IO block returns.
     */
    class LoginCall(
        private val target: Ref.ObjectRef<ApiResult>,
        private val manager: DataManager,
        private val body: JSONObject
    ) {
        suspend fun invoke() {
            target.element = manager.callFunction("login", body)
        }
    }

    class LoginResultTask(
        private val target: Ref.ObjectRef<ApiResult>,
        private val manager: DataManager,
        private val username: String,
        private val password: String,
    ) {
        fun invoke() {
            // Throws when the body is null, and loginUser turns that into -2.
            val body = target.element.body!!
            val json = JSONObject(body)
            val login = json.getJSONObject("login")
            val id = login.getString("id")
            val attributes = login.optJSONObject("attributes")
            val addressArr = attributes?.optJSONArray("address")
            val fullName = if (addressArr != null && addressArr.length() > 0) {
                // fullName is null both when there is no non-empty address array and when the
                // first address has no full_name.
                addressArr.getJSONObject(0).optString("full_name", null)
            } else null

            Prefs.set("3", id, manager.context)
            Prefs.set("4", username, manager.context)
            Prefs.set("5", password, manager.context)
            Prefs.set("a", fullName, manager.context)
            // The saved values stay only in Prefs; the caller receives nothing but code 0.
            target.element = ApiResult.create(0)
        }
    }

    /**
     * Turns a successful getIssue response into a downloaded issue. It parses item_consume into
     * metadata, creates the item directory, runs PageBatchDownload, and reports through state and
     * the listener at fixed progress points. Every outcome it stores carries the item.
     */
    class IssueDownload(
        private val state: Ref.ObjectRef<ApiResult>,
        private val dataManager: DataManager,
        private val item: LibraryItem,
        private val startTime: Long,
        private val listener: DownloadManager.ProgressListener?
    ) {
        suspend fun run(){
            val apiResult = state
            // Throws if the response body is null or has no "item_consume" object.
            val data = JSONObject(apiResult.element.body()!!).getJSONObject("item_consume")
            withContext(Dispatchers.Main) {
                // Runs on Main once the response has parsed, before metadata is built.
                downloadProgress002Coroutine(listener)
            }
            var metadata: LibraryItemMetadata? = null
            try {
                val pagesCount = data.getInt("pages")
                metadata = LibraryItemMetadata(
                    data.getString("token"), pagesCount, data.getString("images"), data.getString("images_pattern"),
                    data.getString("thumb"), data.getString("thumb_pattern"), 1000 * data.getLong("last_update_unx"),
                    data.getJSONArray("image_place_info")
                )
            } catch (ignored: Exception) {
            }
            // Parse failures, an empty token and the literal text "null" all count as missing
            // metadata, and the result becomes -2.
            if (metadata == null || !(metadata.token.isNotEmpty() && metadata.token != "null")) {
                apiResult.element = ApiResult(-2, null, item)
                return
            }
            val judgeMeta = metadata
            val targetPath = dataManager.getItemDirectory(item.id)
            // mkdirs is a second attempt in case ensureDirectory left no directory; if both fail,
            // the page writes fail instead.
            AppVersionUtils.ensureDirectory(targetPath)
            if (!targetPath.exists()) {
                targetPath.mkdirs()
            }
            // These holders are shared by all page tasks, which write the running totals and the
            // page size into them.
            val downloadedSize = Ref.LongRef()
            val pageSize = Ref.ObjectRef<Size?>()
            val pageCounter = Ref.IntRef()

            withContext(Dispatchers.IO) {
                PageBatchDownload(
                    judgeMeta, targetPath, apiResult, item, downloadedSize,
                    pageSize, dataManager, pageCounter, listener
                ).run(this)
            }
            // A failed page download marks the item failed and leaves it not downloaded.
            if (!apiResult.element.isSuccess()) {
                dataManager.deleteIssue(item)
                return
            }
            // Progress reaches 1.0 only on success, after the item info has been saved.
            withContext(Dispatchers.Main) {
                ProgressComplete(listener).run()
            }
            // The item counts as downloaded only after all pages are fetched and its info is
            // saved.
            item.isDownloaded = true
            apiResult.element = ApiResult(0, null, item)
        }
    }
    class PageBatchDownload(
        private val meta: LibraryItemMetadata,
        private val file: File,
        private val state: Ref.ObjectRef<ApiResult>,
        private val item: LibraryItem,
        private val downloadedSize: Ref.LongRef,
        private val pageSize: Ref.ObjectRef<Size?>,
        private val dataManager: DataManager,
        private val pageCounter: Ref.IntRef,
        private val listener: DownloadManager.ProgressListener?
    ) {
        /**
         * scope is the IO scope from IssueDownload, so every async page task is its child and runs
         * on that dispatcher.
         */
        suspend fun run(scope: CoroutineScope){
            // Each batch holds up to one page per processor. For example, 4 processors and 10
            // pages give batches 1–4, 5–8 and 9–10.
            val threadCount = Runtime.getRuntime().availableProcessors()
            val cursor = Ref.IntRef()
            cursor.element = 1
            val pagesCount = meta.pagesCount
            // Pages are downloaded in batches of one page per available processor
            while (cursor.element <= pagesCount) {
                val job = ArrayList<Deferred<Unit>>()
                var count = 0
                while (count < threadCount) {
                    count++
                    if (cursor.element <= pagesCount) {
                        // Each page file is named by its 1-based page number inside the item
                        // directory.
                        val imageFile = File(file.absolutePath + File.separator + cursor.element)
                        // Copy the page number now, because the async task may run after the loop
                        // has already advanced the shared cursor.
                        val thread = cursor.element
                        val jobAdding = scope.async {
                            downloadIssueTaskCoroutine(
                                dataManager, thread, imageFile, meta, pageSize, state,
                                cursor, item, downloadedSize, pageCounter, listener
                            )
                        }
                        job.add(jobAdding)
                    }
                    // The cursor advances even past pagesCount, so the outer loop ends once the
                    // last partial batch is queued.
                    cursor.element++
                }
                // The whole batch finishes before the error check, so an error stops only the
                // batches that follow it.
                job.awaitAll()
                if (state.element.isError()) {
                    break
                }
            }
            // Returns on any non-success result, not only on the error that broke the loop, so
            // nothing is saved.
            if (!state.element.isSuccess()) {
                return
            }
            withContext(Dispatchers.Main) {
                downloadProgress098Coroutine(listener)
            }
            // Built only after every page succeeded. downloadedSize is the byte total the page
            // tasks accumulated, which isIssueDownloaded later compares with the files on disk.
            val itemInfo = LibraryItemInfo(item.id)
            itemInfo.createdTime = System.currentTimeMillis()
            itemInfo.readTime = meta.updateTime
            itemInfo.downloadedSize = downloadedSize.element
            itemInfo.pageCount = meta.pagesCount
            // Width and height fall back to 0 when no page reported a size.
            itemInfo.coverWidth = pageSize.element?.width ?: 0
            itemInfo.coverHeight = pageSize.element?.height ?: 0
            // item.info is assigned only after save returns; IssueDownload then sets isDownloaded.
            itemInfo.save()
            item.info = itemInfo
        }

    }
    /**
     * Reports completion as progress 1.0; without a listener it does nothing.
     */
    class ProgressComplete(private val listener: DownloadManager.ProgressListener?){
        suspend fun run(){
            if (listener == null) return
            listener.onProgress(1.0f)
        }
    }
    /**
     * Stores the merged library and records the success. text and array hold the same items: the
     * text is written to the file and the array is used for the logged count.
     */
    class LibraryDownload(
        private val text: String?,
        private val dataManager: DataManager,
        private val state: Ref.ObjectRef<ApiResult>,
        private val startTime: Long,
        private val array: JSONArray) {

        suspend fun run(){
            val libraryFile = dataManager.libraryCache.libraryFile
            try {
                val bytes = text?.toByteArray(Charsets.UTF_8)
                // Null or empty text writes no cache file, but the library is still marked loaded
                // and successful below.
                if (bytes != null && bytes.isNotEmpty()) {
                    val inputStream = ByteArrayInputStream(bytes)
                    // The cache file holds the library text gzip-compressed, copied in 64 KiB
                    // chunks.
                    val gzipOutputStream = GZIPOutputStream(FileOutputStream(libraryFile))
                    val buffer = ByteArray(65536)
                    while (true) {
                        val read = inputStream.read(buffer)
                        if (read != -1) {
                            gzipOutputStream.write(buffer, 0, read)
                        } else {
                            gzipOutputStream.flush()
                            gzipOutputStream.close()
                            inputStream.close()
                            break
                        }
                    }
                }
            } catch (e: Exception) {
            }
            dataManager.libraryCache.loaded = true
            val now = System.currentTimeMillis()
            // Stores when the library was last downloaded successfully.
            dataManager.context.getSharedPreferences("ikiosek", Context.MODE_PRIVATE).edit().putLong("6", now).apply()
            state.element = ApiResult.success(0)
            // startTime comes from downloadLibraryData, so the duration includes every provider
            // request, not just this write.
            val durationMs = System.currentTimeMillis() - startTime
            val issuesCount = array.length()
            FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent(
                "library_download_success",
                Bundle().apply {
                    putLong("duration_ms", durationMs)
                    // The issue count is sent as a string, not a number.
                    putString("issues_count",issuesCount.toString())
                }
            )
        }

    }

    /**
     * Order matters: downloadLibraryData fetches providers in this order and stops at the first
     * failure, while partialLibraryUpdate sends the whole list at once.
     */
    companion object {
        @JvmField
        val providerKeys: ArrayList<String> =
            arrayListOf("floowiecnc", "magazinespecials", "cncbooks")
    }
}
