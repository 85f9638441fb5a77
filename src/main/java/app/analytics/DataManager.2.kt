package app.analytics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import app.data.ApiResult
import app.data.AppVersionUtils
import app.data.HttpClientHolder
import app.library.Library
import app.library.LibraryItem
import app.library.LibraryItemInfo
import com.google.firebase.analytics.FirebaseAnalytics
import cz.dornetix.ikiosek.App
import cz.dornetix.ikiosek.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

class DataManager(@JvmField val context: Context) : BaseManager(context) {

    @JvmField
    val libraryCache = Library(File(context.filesDir.absolutePath + File.separator + "l"), File(context.filesDir.absolutePath + File.separator + "m"))

    @JvmField
    val issuesDir = File(context.filesDir.absolutePath + File.separator + "i")

    /**
     * Returns null when decoding fails or runs out of memory.
     */
    private suspend fun loadBitmapTask(array: ByteArray): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            withContext(Dispatchers.Default) {
                bitmap = BitmapFactory.decodeByteArray(array, 0, array.size)
            }
        } catch (e: Exception) {
        } catch (e: OutOfMemoryError) {
        }
        return bitmap
    }

    // Calls a backend function; fails with -3 when offline and with -2 on any exception.
    private suspend fun callFunction(function: String, params: JSONObject): ApiResult {
        if (!AppVersionUtils.isOnline(context)) {
            // -3 is returned without attempting a request.
            return ApiResult.error(-3, context.getString(R.string.error_no_connection))
        }
        return try {
            withContext(Dispatchers.IO) {
                HttpClientHolder.instance().callFunction(function, params)
            }
        } catch (e: Exception) {
            ApiResult.error(-2, e.localizedMessage)
        }
    }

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
            result[i] = newInt.toByte()
        }
        return result
    }
    
    suspend fun deleteAllIssues() {
        // In-memory bookmarks and the download queue are cleared before the files are deleted. The
        // emptied cache is then saved.
        libraryCache.bookmarks.clear()
        App.downloadQueue().clear()
        withContext(Dispatchers.IO) {
            AppVersionUtils.deleteRecursive(issuesDir)
            withContext(Dispatchers.Default) {
                libraryCache.saveToFile()
            }
        }
    }

    suspend fun getDownloadedIssuesSize(): Long {
        return withContext(Dispatchers.IO) {
            // Counts every file under issuesDir, including nested ones.
            issuesDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        }
    }

    suspend fun downloadLibraryData(): ApiResult {
        val start = System.currentTimeMillis()
        val allBookmarks = JSONArray()
        var result = ApiResult(0)
        try {
            for (provider in providerKeys) {
                val apiResult = downloadLibraryDataForProvider(provider)
                val b = apiResult.json()
                // Stops at the first provider that fails or returns no array. That failure becomes
                // the overall result.
                if (apiResult.isOk() && b != null) {
                    for (i in 0 until b.length()) {
                        allBookmarks.put(b.getJSONObject(i))
                    }
                } else {
                    result = apiResult
                    break
                }
            }
            // The cache is only updated when every provider succeeded. Round-tripping through a
            // string hands updateFrom a fresh array.
            if (result.isOk()) {
                val i = allBookmarks.toString()
                withContext(Dispatchers.IO) {
                    libraryCache.updateFrom(JSONArray(i), false)
                }
            }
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
            result = ApiResult.error(-2, f.localizedMessage)
        }
        return result
    }

    suspend fun downloadLibraryDataForProvider(provider: String?): ApiResult {
        val allBookmarks = JSONArray()
        val count = 50
        var offset = 0
        var result = ApiResult(-1)
        return try {
            System.currentTimeMillis()
            val userId = this.userId
            val unsum = AppVersionUtils.sha256("$userId|cnc|IKIOSEK_SECRET_PLACEHOLDER")
            val data = JSONObject()
            data.put("user_id", userId)
            data.put("signature", unsum)
            data.put("service", "cnc")
            data.put("provider", provider)
            // Must equal count. Otherwise the short-page test below ends paging too early or too
            // late.
            data.put("count", 50)
            while (true) {
                data.put("offset", offset)
                result = withContext(Dispatchers.IO) {
                    callFunction("getLibrary", data)
                }

                if (result.isError()) break
                // A successful call without a text body is reported as -4.
                val d = result.text() ?: return ApiResult.fromCode(-4)
                val contentList = JSONObject(d)

                val library = contentList.getJSONArray("library")
                // Each page goes into the cache as soon as it arrives, so earlier pages are kept
                // even if a later page fails.
                libraryCache.takeBookmarks(library, true)
                for (i in 0 until library.length()) {
                    allBookmarks.put(library.getJSONObject(i))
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
                result = ApiResult(0, null, allBookmarks)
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
                        val byteIdx = userArr[i].toInt()
                        val byteAndroidId =
                            androidId[i % (androidId.length - 1)].code
                        bos.write(byteIdx xor byteAndroidId)
                    }
                    bos.close()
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
                val issueDir = getItemDirectory(info.libraryId)
                if (issueDir.exists() && issueDir.isDirectory) {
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
                        // The issue counts as downloaded only when the summed size equals
                        // info.pageCount exactly. Any exception also yields false.
                        downloaded = info.pageCount.toLong() == totalSize
                    }
                }
            }
        } catch (e: Exception) {
        }
        return downloaded
    }

    suspend fun deleteIssue(item: LibraryItem) {
        val bookmarks = libraryCache.bookmarks
        // Walks backwards so removals cannot shift entries that have not been visited yet.
        for (i in bookmarks.size - 1 downTo 0) {
            val bookmark = bookmarks[i]
            if (bookmark.itemId == item.id) {
                bookmarks.remove(bookmark)
            }
        }
        libraryCache.bookmarks = bookmarks
        withContext(Dispatchers.IO) {
            val magDir = getItemDirectory(item.id)
            AppVersionUtils.deleteRecursive(magDir)
            item.isSample = false
            item.info = null
            item.parts = null
        }
    }

    fun getIssueDirectory(itemId: String): File {
        return File(
            issuesDir.absolutePath + File.separator + itemId + File.separator + "b"
        )
    }

    fun getItemDirectory(itemId: String): File {
        return File(issuesDir.absolutePath + File.separator + itemId)
    }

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
                    loadBitmapTask(b)
                }
            }
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            null
        }
    }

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
                // Four unsigned shorts (x, y, width, height) and two shorts follow. They are read
                // only to move past them; the image bytes come after another int length.
                val x = input.readUnsignedShort()
                val y = input.readUnsignedShort()
                val width = input.readUnsignedShort()
                val height = input.readUnsignedShort()
                input.readShort()
                input.readShort()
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
                    loadBitmapTask(b)
                }
            }
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            null
        }

    suspend fun downloadIssueData(
        item: LibraryItem,
        progressListener: ProgressListener,
    ): ApiResult {
        var result: ApiResult
        try {
            val start = System.currentTimeMillis()
            withContext(Dispatchers.Main) {
                // onStart runs on the main thread before any network work begins.
                progressListener.onStart()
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
            params.put("timestamp", (System.currentTimeMillis() / 1000).toInt())
            params.put("c_type", item.contentType)
            params.put("format", "webp")
            data.put("details", params)
            result = withContext(Dispatchers.IO) {
                callFunction("getIssue", data)
            }
            // Only a successful response with data is handed to IssueDownloader. A success without
            // data becomes -4, carrying the item.
            if (result.isOk()) {
                if (result.data != null) {
                    result = withContext(Dispatchers.Default) {
                        IssueDownloader(this@DataManager, item, progressListener).download(result, start)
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

    suspend fun partialLibraryUpdate(count: Int): ApiResult {
        var result: ApiResult
        try {
            // Captured before the request and passed to loadFromFile.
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
                        libraryCache.loadFromFile(updateStart)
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
                    val request =
                        HttpClientHolder.instance().buildRequest("https://firebasestorage.googleapis.com/v0/b/BUCKET_PLACEHOLDER/o/assets%2Ftitle_logo.json?alt=media",
                            null)
                    val resp = HttpClientHolder.instance().execute(request)
                    val body = resp.body
                    if (resp.isSuccessful && body != null) {
                        val input = body.source().inputStream()
                        // stored gzip-compressed
                        val fos = GZIPOutputStream(FileOutputStream(libraryCache.magazinesFile))
                        val b = ByteArray(65536)
                        var d: Int
                        while (input.read(b).also { d = it } != -1) {
                            fos.write(b, 0, d)
                        }
                        fos.flush()
                        fos.close()
                        resp.close()
                    } else {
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

    suspend fun loginUser(emailOrName: String, pass: String): ApiResult {
        var result: ApiResult
        try {
            val data = JSONObject()
            data.put("username", emailOrName)
            data.put("password", pass)
            data.put("service", "cnc")
            result = withContext(Dispatchers.IO) {
                callFunction("login", data)
            }
            if (result.isOk()) {
                if (result.data != null) {
                    withContext(Dispatchers.Default) {
                        val uid = (result.data as JSONObject).getString("user_id")
                        val androidId = Settings.Secure.getString(
                            context.contentResolver,
                            Settings.Secure.ANDROID_ID
                        )
                        // Stored as Base64 of the user id XORed with the Android id. The userId
                        // getter relies on this exact layout under key "3".
                        val encoded = Base64.encodeToString(
                            xorWithKey(uid.toByteArray(), androidId),
                            Base64.DEFAULT
                        )
                        context.getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
                            .edit()
                            .putString("3", encoded)
                            .apply()
                    }
                } else {
                    result = ApiResult.fromCode(-4)
                }
            }
        } catch (f: Exception) {
            result = ApiResult.error(-2, f.localizedMessage)
        }
        return result
    }

    companion object {
        @JvmField
        val providerKeys: ArrayList<String> =
            arrayListOf("floowiecnc", "magazinespecials", "cncbooks")
    }
}
