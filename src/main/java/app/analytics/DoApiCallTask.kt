/*
 * Posts a JSON body to a named backend path and turns the reply into an ApiResult. The call goes
 * through OkHttp with Firebase Performance tracing. The body text is read and the response closed
 * before ApiResponseTask parses it on the Default dispatcher, mapping status 200 to code 0 and
 * keeping any other status as the code.
 */
package app.analytics

import app.data.ApiResult
import app.data.HttpClientHolder
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class DoApiCallTask(
    private val path: String,
    private val params: JSONObject
) {
    suspend fun invoke(): ApiResult {
        val url = "https://api.example/$path"
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val bodyText = params.toString()
        val body = bodyText.toRequestBody(mediaType)

        val request = Request.Builder()
            .url(url)
            .method("POST", body)
            .header("User-Agent", "iKiosek Android 12")
            .build()
        val client = HttpClientHolder.getInstance().client
        val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
        // An absent body becomes empty text, which makes JSONObject throw; callFunction reports
        // that as -2.
        val responseBody = response.use { it.body?.string() ?: "" }

        return withContext(Dispatchers.Default) {
            ApiResponseTask(responseBody).invoke()
        }
    }

    class ApiResponseTask(private val body: String) {
        fun invoke(): ApiResult {
            val json = JSONObject(body)
            val status = json.getInt("status")
            val message = json.getString("status_message")
            return if (status == 200) {
                ApiResult(0, message, body)
            } else {
                ApiResult(status, message, body)
            }
        }
    }
}
