/*
 * Takes the library array from the JSON body of the result already in holder and updates the
 * library cache from it with false. It then replaces that result with code 0.
 */
package app.analytics

import app.data.ApiResult
import kotlin.jvm.internal.Ref.ObjectRef
import org.json.JSONObject

internal suspend fun partialLibraryUpdateCoroutine(holder: ObjectRef<ApiResult>, dataManager: DataManager, startTime: Long) {
    // A null body or a missing key throws here, before the cache or the holder changes.
    val jsonArray = holder.element.let { it.body()!! }.let { JSONObject(it) }.let { it.getJSONArray("library") }
    dataManager.libraryCache.updateFrom(jsonArray, false)
    holder.element = ApiResult.fromCode(0)
}
