/*
 * Downloads one page's image and thumbnail, combines them with that page's layout values and
 * writes them to a single gzip page file. Both fetches must return bytes, or the page fails.
 * Results go back through the Ref holders. A failure sets resultHolder. A success may set
 * pageSize, then updates the byte total, the page count and the listener on the main dispatcher.
 */
package app.analytics

import android.util.Size
import app.data.ApiResult
import app.data.AppData
import app.data.AppVersionUtils
import app.data.HttpClientHolder
import app.library.LibraryItem
import app.library.LibraryItemMetadata
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.LongRef
import kotlin.jvm.internal.Ref.ObjectRef
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * pageIndex is one-based, so page 1 reads layout entry 0 of coordArray. resultHolder is written
 * only when the page fails.
 */
internal suspend fun downloadIssueTaskCoroutine(
    dataManager: DataManager,
    pageIndex: Int,
    file: File,
    metadata: LibraryItemMetadata,
    pageSize: ObjectRef<Size?>,
    resultHolder: ObjectRef<ApiResult>,
    cursor: IntRef,
    item: LibraryItem,
    totalBytes: LongRef,
    progressCount: IntRef,
    listener: DownloadManager.ProgressListener?
) {
    var rawPageTask: ApiResult
    // Any exception in this block, such as a missing JSON key or a write error, becomes a page
    // result with code -2 instead of escaping.
    try {
        val imageUrl = metadata.imageUrl(pageIndex)
        val thumbUrl = metadata.thumbUrl(pageIndex)
        AppData.checkInitialized()
        var rawImage: ApiResult
        if (!AppVersionUtils.isNetworkAvailable(AppData.appContext)) {
            rawImage = ApiResult.fromCode(-3)
        } else {
            try {
                val request = HttpClientHolder.getInstance().buildRequest(imageUrl, null)
                val response = HttpClientHolder.getInstance().execute(request)
                val body = response.body
                // Only a success status with a body yields bytes. Any other status keeps the HTTP
                // code and the URL, and a thrown error becomes code -2 with its message.
                if (response.isSuccessful && body != null) {
                    val bytes = body.bytes()
                    response.close()
                    rawImage = ApiResult(0, null, bytes)
                } else {
                    response.close()
                    rawImage = ApiResult(response.code, null, imageUrl)
                }
            } catch (e: Exception) {
                rawImage = ApiResult(-2, e.localizedMessage, imageUrl)
            }
        }
        val pageImageRef = rawImage.bytes()
        AppData.checkInitialized()
        // The thumb is fetched the same way, even when the image fetch failed.
        var rawThumb: ApiResult
        if (!AppVersionUtils.isNetworkAvailable(AppData.appContext)) {
            rawThumb = ApiResult.fromCode(-3)
        } else {
            try {
                val request = HttpClientHolder.getInstance().buildRequest(thumbUrl, null)
                val response = HttpClientHolder.getInstance().execute(request)
                val body = response.body
                if (response.isSuccessful && body != null) {
                    val bytes = body.bytes()
                    response.close()
                    rawThumb = ApiResult(0, null, bytes)
                } else {
                    response.close()
                    rawThumb = ApiResult(response.code, null, thumbUrl)
                }
            } catch (e: Exception) {
                rawThumb = ApiResult(-2, e.localizedMessage, thumbUrl)
            }
        }
        val pageThumbRef = rawThumb.bytes()
        // If either fetch gave no bytes, the page result gets code -10 with the page index as its
        // message.
        if (pageImageRef != null && pageThumbRef != null) {
            val idx = pageIndex - 1
            // Width or x is element 0 and height or y is element 1 of this entry's canvas_size,
            // image_size and image_pos arrays.
            val canvasW = metadata.coordArray.getJSONObject(idx)
                .getJSONArray("canvas_size")
                .getInt(0)
            val canvasH = metadata.coordArray.getJSONObject(idx)
                .getJSONArray("canvas_size")
                .getInt(1)
            val imgW = metadata.coordArray.getJSONObject(idx)
                .getJSONArray("image_size")
                .getInt(0)
            val imgH = metadata.coordArray.getJSONObject(idx)
                .getJSONArray("image_size")
                .getInt(1)
            val posX = metadata.coordArray.getJSONObject(idx)
                .getJSONArray("image_pos")
                .getInt(0)
            val posY = metadata.coordArray.getJSONObject(idx)
                .getJSONArray("image_pos")
                .getInt(1)
            val deviceId = AppVersionUtils.getDeviceId(dataManager.context)
            // Only the arrays returned by xorWithKey with the device ID are written to the file,
            // not the fetched bytes.
            val encodedImage = dataManager.xorWithKey(pageImageRef, deviceId)
            val encodedThumb = dataManager.xorWithKey(pageThumbRef, deviceId)
            // Page file: gzip stream with the thumb, the layout values, then the image
            val dos = DataOutputStream(GZIPOutputStream(FileOutputStream(file)))
            // Each array is preceded by its length as a 4-byte int. A reader must read the thumb,
            // then the six shorts, then the image, in this order.
            dos.writeInt(encodedThumb.size)
            dos.write(encodedThumb)
            // writeShort keeps only the low 16 bits, so a value of 70000 would read back as 4464.
            dos.writeShort(canvasW.toInt())
            dos.writeShort(canvasH.toInt())
            dos.writeShort(imgW.toInt())
            dos.writeShort(imgH.toInt())
            dos.writeShort(posX.toInt())
            dos.writeShort(posY.toInt())
            dos.writeInt(encodedImage.size)
            dos.write(encodedImage)
            dos.flush()
            // Closing finishes the gzip stream by writing its trailer. Without it, the file is not
            // complete gzip.
            dos.close()
            // These bytes travel on so the first successful page can fill pageSize.
            rawPageTask = ApiResult(0, null, pageThumbRef)
        } else {
            rawPageTask = ApiResult(-10, pageIndex.toString())
        }
    } catch (e: Exception) {
        rawPageTask = ApiResult(-2, e.localizedMessage)
    }

    if (!rawPageTask.isSuccess()) {
        // The failure carries the cursor and the item, not the failing page index.
        resultHolder.element = ApiResult(-10, cursor.element.toString(), item)
    } else {
        val bytes = rawPageTask.bytes()
        // pageSize is filled once, with the thumb's size. Later pages leave it unchanged.
        if (pageSize.element == null && bytes != null) {
            DecodeBitmapSizeTask(bytes, pageSize).invoke()
        }

        // Progress is reported only for pages that were written. It runs on the main dispatcher,
        // where totalBytes and the page count are also updated.
        withContext(Dispatchers.Main) {
            downloadTaskProgressCoroutine(totalBytes, file, progressCount, metadata, listener)
        }
    }
}
