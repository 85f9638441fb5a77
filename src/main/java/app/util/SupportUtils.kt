/*
 * Companion helpers: one fetches a page thumbnail through the in-memory image cache, and the other
 * builds a support email whose body starts with a block of app, device and user details, then
 * opens an email chooser. The thumbnail path checks the cache first and fills it only after a
 * successful load. The email path reads the stored user from shared preferences, undoes a Base64
 * and XOR encoding keyed by ANDROID_ID, and swallows any failure there.
 */
package app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.widget.Toast
import cz.dornetix.ikiosek.App
import cz.dornetix.ikiosek.BuildConfig
import cz.dornetix.ikiosek.R
import app.data.AppVersionUtils
import app.data.ImageLoader
import java.io.ByteArrayOutputStream
import app.library.LibraryItem

/**
 * Support utilities.
 */
class SupportUtils {
    companion object {

        /**
         * Načte miniaturu stránky.
         * Pokud je miniatura v cache, vrací tu. Jinak ji nahraje a uloží do cache.
         * @return Miniatura stránky jako bitmapa, nebo null
         */
        public suspend fun loadThumbImage(issue: LibraryItem, page: Int): Bitmap? {

            // The cache key combines issue id and page: id 42 with page 3 gives "42/th3".
            var key: String = "${issue.id}/th$page"
            // Miniatura z cache, pokud tam je.
            var bitmap = ImageLoader.getInstance().getFromMemory(key)
            if (bitmap != null) {
                return bitmap
            }
            // Miniatura není v cache, nahrajeme ji.
            bitmap = App.dataManager.loadThumb(issue, page)
            // Pokud byla miniatura nahrána, uložíme jí do cache.
            if (bitmap != null) {
                // Null results are not cached, so a failed load is retried on the next call.
                ImageLoader.getInstance().putToMemory(key, bitmap)
            }
            return bitmap
        }

        fun sendSupportEmail(context: Context, subject: String? = null, text: String? = null) {
            val sb = StringBuilder()
            sb.append("==============================").append("\n")
            sb.append("Aplikace: ").append(BuildConfig.APPLICATION_ID).append("\n")
            sb.append("Verze: ").append(BuildConfig.VERSION_NAME).append(" (").append(BuildConfig.VERSION_CODE).append(")").append("\n")
            var manufacturer = Build.MANUFACTURER
            var model = Build.MODEL
            // Avoids repeating the maker: manufacturer "Maker" with model "Maker M1" formats the
            // model alone, while model "M1" formats the manufacturer and appends " M1".
            sb.append("Model: ").append(if (model.startsWith(manufacturer)) AppVersionUtils.formatName(model) else AppVersionUtils.formatName(manufacturer) + " " + model).append("\n")
            sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")").append("\n")
            sb.append("Zařízení: ").append(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)).append("\n")
            sb.append("Uživatel: ")
            var user: String? = null
            try {
                val prefs = context.getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
                val encodedUser = prefs.getString("4", null)
                if (encodedUser != null) {
                    // Uživatel je uložen v Base64, zakódovaný XORem s ANDROID_ID.
                    val key = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    var base64decoded = Base64.decode(encodedUser, Base64.DEFAULT)
                    val out = ByteArrayOutputStream()

                    for (i in base64decoded.indices) {
                        // Each byte is XORed with an ANDROID_ID character, cycling over all but
                        // the last one: with a 5-character ID, byte 6 uses key[6 % 4] = key[2].
                        out.write((base64decoded[i].toInt() and 0xff) xor key[i % (key.length - 1)].toInt())
                    }
                    out.close()
                    user = String(out.toByteArray())
                }
            } catch (e: Exception) {
                // Ignore
            }
            // A missing preference or any failure during decoding leaves user null, which the
            // builder appends as the text "null".
            sb.append(user)
            sb.append("\n").append("==============================").append("\n")
            // Without caller text, a placeholder prompt follows the header block.
            if (!text.isNullOrEmpty()) {
                sb.append(text)
            } else {
                sb.append("\n(Zde napište svůj dotaz)")
            }
            // These locals shadow the parameters, and the subject falls back to a string resource.
            val subject = subject ?: context.getString(R.string.support_email_subject)
            val text = sb.toString()
            val email = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:") // jen emailové aplikace
                putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.cnc_support_email)))
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, text)
            }

            // The intent is wrapped in a chooser, and if starting it throws
            // ActivityNotFoundException, a short error toast is shown instead.
            try {
                context.startActivity(
                    Intent.createChooser(
                        email,
                        context.getString(R.string.select_email)
                    )
                )
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(
                    context,
                    R.string.error_no_email_client_installed,
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }
}
