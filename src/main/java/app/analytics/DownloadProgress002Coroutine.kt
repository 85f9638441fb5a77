/*
 * Sends 0.02, the base of the per-page progress range, to any listener.
 */
package app.analytics

internal fun downloadProgress002Coroutine(listener: DownloadManager.ProgressListener?) {
    if (listener != null) {
        listener.onProgress(0.02f)
    }
}
