/*
 * Releases the library by deleting all stored issues through the data manager.
 */
package app.library

import cz.dornetix.ikiosek.App

suspend fun releaseLibrary() {
    App.dataManager.deleteAllIssues()
}
