package util

import android.util.Log

object CoroutineUtils {
    @JvmStatic
    fun log(message: String) = Log.d("DORNETIX", message)
}
