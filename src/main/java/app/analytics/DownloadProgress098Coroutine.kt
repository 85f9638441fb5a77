/*
 * Sends 0.98, above the 0.96 reached after the last page, to any listener.
 */
package app.analytics

internal fun downloadProgress098Coroutine(listener: DownloadManager.ProgressListener?) {
    if (listener != null) {
        listener.onProgress(0.98f)
    }
}
