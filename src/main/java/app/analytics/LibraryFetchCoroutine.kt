/*
 * Runs dataManager.callFunction with the name library and the given JSON, and leaves its ApiResult
 * in holder.
 */
package app.analytics

import app.data.ApiResult
import kotlin.jvm.internal.Ref.ObjectRef
import org.json.JSONObject

internal suspend fun libraryFetchCoroutine(holder: ObjectRef<ApiResult>, dataManager: DataManager, obj: JSONObject) {
    holder.element = dataManager.callFunction("library", obj)
}
