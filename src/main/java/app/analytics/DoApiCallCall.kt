package app.analytics

class DoApiCallCall(private val manager: DataManager) {
    suspend fun invoke(): Any? = DataManager.doApiCall(manager, null, null)
}
