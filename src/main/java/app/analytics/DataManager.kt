package app.analytics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.data.AppVersionUtils
import app.data.ApiResult
import app.prefs.Prefs
import cz.dornetix.ikiosek.App
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class DataManager {
    class LoadImageTask(
        private val manager: DataManager,
        private val bytes: ByteArray,
        private val width: Int,
        private val height: Int,
        private val offsetX: Short,
        private val offsetY: Short,
        private val target: Ref.ObjectRef<Bitmap?>,
        private val extra1: Int,
        private val extra2: Int,
        private val extra3: Int
    ) {
        suspend fun invoke() {
            val deviceId = AppVersionUtils.getDeviceId(manager.context)
            val data = manager.xorWithKey(bytes, deviceId)
            val bitmap = manager.decodeBitmap(data)
            if (bitmap != null) {
                val combined = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                val canvas = Canvas(combined)
                val paint = Paint()
                paint.color = Color.WHITE
                paint.style = Paint.Style.FILL
                canvas.drawPaint(paint)
                canvas.drawBitmap(bitmap, offsetX.toFloat(), offsetY.toFloat(), paint)
                bitmap.recycle()
                // Preference "b" decides whether the image is downscaled; the app supplies the default
                App.ensureInitialized()
                val scaleByDefault = App.getInstance().scaleImages
                val useScaled = manager.context
                    .getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
                    .getBoolean("b", scaleByDefault)
                if (useScaled) {
                    val scaled = Bitmap.createScaledBitmap(
                        combined,
                        (combined.width.toFloat() * 0.6f).toInt(),
                        (combined.height.toFloat() * 0.6f).toInt(),
                        true
                    )
                    target.element = scaled
                } else {
                    target.element = combined
                }
            }
        }
    }

    class LoadThumbTask(
        private val manager: DataManager,
        private val bytes: ByteArray,
        private val target: Ref.ObjectRef<Bitmap?>
    ) {
        suspend fun invoke() {
            val deviceId = AppVersionUtils.getDeviceId(manager.context)
            val data = manager.xorWithKey(bytes, deviceId)
            target.element = manager.decodeBitmap(data)
        }
    }

    class LoginCall(
        private val target: Ref.ObjectRef<ApiResult>,
        private val manager: DataManager,
        private val body: JSONObject
    ) {
        suspend fun invoke() {
            target.element = DataManager.doApiCall(manager, "login", body)
        }
    }

    class LoginResultTask(
        private val target: Ref.ObjectRef<ApiResult>,
        private val manager: DataManager,
        private val username: String,
        private val password: String,
    ) {
        fun invoke() {
            val body = target.element.body!!
            val json = JSONObject(body)
            val login = json.getJSONObject("login")
            val id = login.getString("id")
            val attributes = login.optJSONObject("attributes")
            val addressArr = attributes?.optJSONArray("address")
            val fullName = if (addressArr != null && addressArr.length() > 0) {
                addressArr.getJSONObject(0).optString("full_name", null)
            } else null

            Prefs.set("3", id, manager.context)
            Prefs.set("4", username, manager.context)
            Prefs.set("5", password, manager.context)
            Prefs.set("a", fullName, manager.context)
            target.element = ApiResult.create(0)
        }
    }
}
