/*
 * Steps Library.state through Started, Initialized, Partial1 and Partial2 while loading the local
 * file and, for a full sync, fetching from the server.
 */
package app.library

import app.data.ApiResult
import app.library.Library.LoadState
import cz.dornetix.ikiosek.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Runs one library refresh and reports progress through library.state. Whatever load step
 * succeeds, the job ends in Finished or Error unless the scope is cancelled first.
 */
class UpdateDataJob(
    private val library: Library,
    private val fullSync: Boolean
) {

    suspend fun run(scope: CoroutineScope) {
        library.state = LoadState.Started
        // Initialized is set only on a first load, and only when loadFromFile returns 0.
        if (!library.loaded && library.loadFromFile() == 0) {
            library.state = LoadState.Initialized
        }
        // Checked between steps so that a cancelled scope stops the job before the next step.
        scope.ensureActive()

        var result = ApiResult(0)
        if (fullSync) {
            var partial1 = App.dataManager().partialLibraryUpdate(10)
            if (partial1.isSuccess()) {
                library.state = LoadState.Partial1
            }
            scope.ensureActive()

            val partial2 = App.dataManager().partialLibraryUpdate(50)
            if (partial2.isSuccess()) {
                library.state = LoadState.Partial2
            }
            scope.ensureActive()

            // A failed partial update only skips its state; the final outcome rests on this full
            // download alone.
            result = App.dataManager().downloadLibraryData()
        }
        scope.ensureActive()

        if (result.isSuccess()) {
            // Reloads so the library reflects the freshly downloaded data.
            library.loadFromFile()
        }
        if (library.ready) {
            library.ready = false
        }
        library.loadResult = result
        library.state = if (result.isSuccess()) LoadState.Finished else LoadState.Error
    }
}
