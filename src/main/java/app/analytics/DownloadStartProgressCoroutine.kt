package app.analytics

/**
 * Reports 0 before any page work. A null listener skips reporting.
 */
internal fun downloadStartProgressCoroutine(listener: DownloadManager.ProgressListener?) {
    val v = 0.0f
    if (listener != null) {
        listener.onProgress(v)
    }
}
