package app.analytics

class DecodeBitmapSizeCall(private val manager: DataManager) {
    suspend fun invoke(): Any? = DataManager.decodeBitmapSize(manager, null)
}
