/*
 * Application that, on creation, registers itself as the context of the shared helpers and then
 * builds the data and download managers. The companion gives static access to the one instance and
 * its managers. Every accessor goes through instance, so none of them works until onCreate has
 * run.
 */
package cz.dornetix.ikiosek

import android.app.ActivityManager
import android.app.Application
import app.analytics.Analytics
import app.analytics.DataManager
import app.analytics.DownloadManager
import app.data.AppData
import app.data.ImageLoader
import app.library.Library

class App : Application() {

    lateinit var dataManager: DataManager
    lateinit var downloadManager: DownloadManager
    /**
     * Read through dataManager on each access, so it follows whatever libraryCache holds at that
     * moment.
     */
    val library: Library get() = dataManager.libraryCache

    /** Default of pref "b" (low performance): images are scaled down and the reader shows no neighbouring page while swiping. */
    val lowPerformance: Boolean by lazy { (getSystemService(ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice }

    override fun onCreate() {
        super.onCreate()
        // Set first, so code called from the rest of onCreate can already use the companion
        // accessors.
        created = this
        Analytics.applicationContext = this
        AppData.appContext = this
        ImageLoader.appContext = this
        ImageLoader.initialized = true
        dataManager = DataManager(this)
        downloadManager = DownloadManager(this)
        // The download manager and the image loader both receive the lifecycle events of every
        // activity.
        registerActivityLifecycleCallbacks(downloadManager)
        registerActivityLifecycleCallbacks(ImageLoader.getInstance())
    }

    companion object {
        private var created: App? = null
        /**
         * The non-null assertion throws NullPointerException before onCreate, while
         * ensureInitialized throws IllegalStateException with a message instead.
         */
        val instance: App get() = created!!
        fun instance() = instance
        fun ensureInitialized() = checkNotNull(created) { "App not created" }

        val application: App get() = instance
        val dataManager: DataManager get() = instance.dataManager
        fun dataManager() = instance.dataManager
        val library: Library get() = instance.library
        fun library() = instance.library
        val downloadManager: DownloadManager get() = instance.downloadManager
        fun downloadManager() = instance.downloadManager
    }
}
