package app.analytics

import app.data.ApiResult
import app.util.lambda.ObjectRef
import app.util.lambda.v
import org.json.JSONObject

internal suspend fun partialLibraryUpdateCoroutine(holder: ObjectRef<ApiResult>, dataManager: DataManager, startTime: Long) {
    // Throws if the body is null or has no library array.
    val jsonArray = holder.v.let { it.body()!! }.let { JSONObject(it) }.let { it.getJSONArray("library") }
    dataManager.libraryCache.updateFrom(jsonArray, false)
    holder.v = ApiResult.fromCode(0)
    System.currentTimeMillis()
}
