/*
 * Groups stateless helpers for device, network, screen, file and store tasks, reached through the
 * companion object. Many functions are plain aliases of another, so each family shares one rule.
 * All the network checks go through isOnline, the activity checks go through isActive, and the
 * portrait and phone checks negate isLandscape and isTablet. The store helpers try the store app's
 * intent first and fall back to its web page.
 */
package app.data

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import cz.dornetix.ikiosek.BuildConfig
import java.io.File
import java.security.MessageDigest

/** Device, network and store helpers of the app. */
open class AppVersionUtils {
    companion object {
        /**
         * Comes from the build configuration, not from the package manager.
         */
        fun versionCode(context: Context) = BuildConfig.VERSION_CODE

        /** The key the issue files are XORed with: the device's Android id. */
        fun getDeviceId(context: Context): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        /**
         * Hashes the text's UTF-8 bytes and prints each byte as two lower-case hex digits, giving
         * 64 characters.
         */
        fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        /**
         * False when there is no active network, because the null-safe call yields null and null
         * == true is false.
         */
        @Suppress("DEPRECATION")
        fun isOnline(context: Context) = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

        @JvmStatic
        fun isNetworkAvailable(context: Context) = isOnline(context)

        fun isConnected(context: Context) = isOnline(context)

        /** 128 when the active network is Wi-Fi. */
        @Suppress("DEPRECATION")
        fun getNetworkType(context: Context) = if ((context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI) 128 else 0

        /** The activity is still alive, so it may show dialogs and fragments. */
        fun isActive(activity: Activity) = !activity.isFinishing && !activity.isDestroyed

        fun canShowDialog(activity: Activity) = isActive(activity)

        fun isSupported(activity: Activity) = isActive(activity)

        /**
         * A smallest width of 600 dp is the cutoff, so a 411 dp device is a phone and an 800 dp
         * device is a tablet.
         */
        fun isTablet(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600

        fun isPhone(context: Context) = !isTablet(context)

        /**
         * Any orientation other than landscape, such as undefined, counts as portrait because
         * isPortrait only negates this.
         */
        fun isLandscape(context: Context) = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        fun isPortrait(context: Context) = !isLandscape(context)

        /**
         * Returns false when the directory already exists, not only on failure.
         */
        fun ensureDirectory(dir: File) = dir.mkdirs()

        /**
         * True only when everything was deleted; a partial failure can leave some files already
         * removed.
         */
        fun deleteRecursive(file: File) = file.deleteRecursively()

        /**
         * Upper-cases only the first character; an empty string comes back unchanged.
         */
        fun formatName(name: String) = name.replaceFirstChar { it.uppercase() }

        fun capitalizeFirst(text: String) = formatName(text)

        @JvmStatic
        fun openStore(packageName: String, activity: Activity) {
            // The market scheme opens the store app; when no app handles it, startActivity throws
            // and the web listing opens instead.
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (e: ActivityNotFoundException) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        }

        @JvmStatic
        fun openStoreListing(packageName: String, activity: Activity) = openStore(packageName, activity)
    }
}
