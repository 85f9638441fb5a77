package pa

import android.os.Bundle
import android.util.Size
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import app.library.LibraryItem
import app.library.LibraryItemInfo
import app.library.LibraryItemMetadata
import org.json.JSONArray
import org.json.JSONObject
import app.data.ApiResult
import app.data.AppVersionUtils
import util.CoroutineUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.GZIPOutputStream
import kotlin.jvm.internal.Ref

class DataManager{
    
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
                downloadProgress002(listener)
            }
            var metadata: LibraryItemMetadata? = null
            try {
                val check = data.getInt("pages")
                metadata = LibraryItemMetadata(
                    data.getString("token"), check, data.getString("images"), data.getString("images_pattern"),
                    data.getString("thumb"), data.getString("thumb_pattern"), 1000 * data.getLong("last_update_unx"),
                    data.getJSONArray("image_place_info")
                )
            } catch (ignoret: Exception) {
            }
            // Parse failures, an empty token and the literal text "null" all count as missing
            // metadata, and the result becomes -2.
            if (metadata == null || !(metadata!!.token.isNotEmpty() && metadata!!.token != "null")) {
                apiResult.element = ApiResult(-2, null, item)
                return
            }
            val judgeMeta = metadata!!
            val targetPath = dataManager.getItemDirectory(item.id)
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
                dataManager.onIssueDownloadFailed(item)
                return
            }
            withContext(Dispatchers.Main) {
                ProgressComplete(listener).run()
            }
            // The item counts as downloaded only after all pages are fetched and its info is
            // saved.
            item.downloaded = true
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
                            downloadIssueTask(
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
                DownloadProgress098(listener).run()
            }
            val itemInfo = LibraryItemInfo(item.id)
            itemInfo.downloadedAt = System.currentTimeMillis()
            itemInfo.lastUpdate = meta.lastUpdate
            itemInfo.size = downloadedSize.element
            itemInfo.pagesCount = meta.pagesCount
            // Width and height fall back to 0 when no page reported a size.
            itemInfo.pageWidth = pageSize.element?.width ?: 0
            itemInfo.pageHeight = pageSize.element?.height ?: 0
            itemInfo.save()
            item.info = itemInfo
        }

    }
    class ProgressComplete(private val listener: DownloadManager.ProgressListener?){
        suspend fun run(){
            if (listener == null) return
            listener.onProgress(1.0f)
        }
    }
    class LibraryDownload(
        private val text: String?,
        private val dataManager: DataManager,
        private val state: Ref.ObjectRef<ApiResult>,
        private val startTime: Long,
        private val array: JSONArray) {

        suspend fun run(){
            val libraryFile = dataManager.library.cacheFile
            try {
                System.currentTimeMillis()
                val json = text
                val areEmptyBytes = json?.toByteArray(Charsets.UTF_8)
                // Null or empty text writes no cache file, but the library is still marked loaded
                // and successful below.
                if (areEmptyBytes != null && areEmptyBytes.isNotEmpty()) {
                    val inputStream = ByteArrayInputStream(areEmptyBytes)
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
                e.localizedMessage
            }
            dataManager.library.isLoaded = true
            val now = System.currentTimeMillis()
            // Stores when the library was last downloaded successfully.
            dataManager.context.getSharedPreferences("ikiosek", 0).edit().putLong("6", now).apply()
            state.element = ApiResult.success(0)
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
    class ProviderLibraryDownload(
        private val state: Ref.ObjectRef<ApiResult>,
        private val dataManager: DataManager,
        private val `object`: JSONObject
    ) {
        suspend fun run(scope: CoroutineScope){
            CoroutineUtils.checkScope(scope)
            state.element = dataManager.loginUserLibrary("library", `object`)
            // A failed request is retried once
            if (state.element.isError()) {
                state.element = dataManager.loginUserLibrary("library", `object`)
            }
        }

    }
    class DownloadedSizeLoader(private val size: Ref.LongRef, private val dataManager: DataManager){
        suspend fun run(){
            size.element = AppVersionUtils.directorySize(dataManager.issuesDir)
        }
    }
    
}
