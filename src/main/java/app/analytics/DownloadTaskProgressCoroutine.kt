package app.analytics

import app.library.LibraryItemMetadata
import app.util.lambda.IntRef
import app.util.lambda.LongRef
import app.util.lambda.v
import java.io.File

internal fun downloadTaskProgressCoroutine(totalBytes: LongRef, file: File, count: IntRef, metadata: LibraryItemMetadata, listener: DownloadManager.ProgressListener?) {
    totalBytes.v += file.length()
    // Pages span 0.02 to 0.96. With 50 pages, the 25th gives 0.94*25/50+0.02 = 0.49.
    var downloadProgress = (0.94 * (++count.v) / metadata.pagesCount.toFloat() + 0.02f).toFloat()
    if (listener != null) {
        listener.onProgress(downloadProgress)
    }
}
