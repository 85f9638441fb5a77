/*
 * Sends 0.0 progress to the listener. A null listener gets nothing.
 */
package app.analytics

internal fun downloadStartProgressCoroutine(listener: DownloadManager.ProgressListener?) {
    if (listener != null) {
        listener.onProgress(0.0f)
    }
}
