/*
 * Adds the page file's length to totalBytes, counts the page and reports progress to any listener.
 */
package app.analytics

import app.library.LibraryItemMetadata
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.LongRef
import java.io.File

internal fun downloadTaskProgressCoroutine(totalBytes: LongRef, file: File, count: IntRef, metadata: LibraryItemMetadata, listener: DownloadManager.ProgressListener?) {
    totalBytes.element += file.length()
    // With 10 pages, the third call reports 0.94 * 3 / 10 + 0.02 = 0.302, and the tenth reports
    // 0.96.
    var downloadProgress = (0.94 * (++count.element) / metadata.pagesCount.toFloat() + 0.02f).toFloat()
    if (listener != null) {
        listener.onProgress(downloadProgress)
    }
}
