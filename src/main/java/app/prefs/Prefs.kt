/*
 * Reads and writes the app's shared preferences. Text values are encoded on write and decoded on
 * read by the same XOR step, so a key written with set must be read with getString.
 */
package app.prefs

import android.content.Context
import android.provider.Settings
import android.util.Base64
import kotlin.math.pow
import kotlin.math.roundToLong

/** The app's preferences. Text values are kept as Base64 of the text XORed with the Android id. */
object Prefs {
    private fun prefs(context: Context) = context.getSharedPreferences("ikiosek", Context.MODE_PRIVATE)

    private fun xor(bytes: ByteArray, context: Context): ByteArray {
        val key = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // XOR is its own inverse, so this one function both encodes and decodes.
        return ByteArray(bytes.size) { (bytes[it].toInt() xor key[it % (key.length - 1)].code).toByte() }
    }

    /**
     * A null value stores null, which removes the key.
     */
    fun set(key: String, value: String?, context: Context) =
        prefs(context).edit().putString(key, value?.let { Base64.encodeToString(xor(it.toByteArray(), context), Base64.DEFAULT) }).apply()

    /**
     * A missing key returns the default without any decoding.
     */
    fun getString(key: String, default: String?, context: Context) =
        prefs(context).getString(key, null)?.let { String(xor(Base64.decode(it, Base64.DEFAULT), context)) } ?: default

    /** Logged in = a user id is stored. */
    fun isLoggedIn(context: Context) = prefs(context).contains("3")

    /**
     * Rounds to the given number of decimals, e.g. 3.14159 with 2 digits: 314.159 rounds to 314,
     * which gives 3.14.
     */
    fun roundTo(value: Double, digits: Int) = (value * 10.0.pow(digits)).roundToLong() / 10.0.pow(digits)
}
