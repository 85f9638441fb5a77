package app.analytics

import app.data.ApiResult
import app.util.lambda.ObjectRef
import app.util.lambda.v
import org.json.JSONObject

internal suspend fun libraryFetchCoroutine(holder: ObjectRef<ApiResult>, dataManager: DataManager, obj: JSONObject) {
    val name = "library"
    // The result is handed back through the holder, not returned.
    holder.v = dataManager.callFunction(name, obj)
}
