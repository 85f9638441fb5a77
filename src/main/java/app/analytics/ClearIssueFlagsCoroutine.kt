package app.analytics

internal fun clearIssueFlagsCoroutine(dataManager: DataManager) {
    // Every cached item loses its downloaded flag and its loaded info and parts.
    for (libraryItem in dataManager.libraryCache.items) {
        libraryItem.isDownloaded = false
        libraryItem.info = null
        libraryItem.parts = null
    }
}
