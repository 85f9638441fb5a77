package app.analytics

internal fun clearIssueFlagsCoroutine(dataManager: DataManager) {
    // Every cached item loses its sample flag and its loaded info and parts.
    for (libraryItem in dataManager.libraryCache.items) {
        libraryItem.isSample = false
        libraryItem.info = null
        libraryItem.parts = null
    }
}
