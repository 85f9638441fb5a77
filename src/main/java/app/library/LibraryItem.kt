/*
 * Models one purchased publication in the library. fromJson builds an item from a server record,
 * updateFrom refreshes the server-sourced fields on an existing instance, and the part methods
 * manage its per-page bookmarks. Publish year and month are computed once in init. sortTitle and
 * sortSubtitle are recomputed whenever the titles change, so sorting ignores diacritics. Bookmarks
 * live in the nullable parts list; removePart also deletes the bookmark's file on disk and its
 * cache entry.
 */
package app.library

import app.analytics.UiUtils
import cz.dornetix.ikiosek.App
import java.io.File
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Items are matched by id alone. The coverWidth, coverHeight and magazine parameters are copied
 * into mutable fields in init rather than declared as properties.
 */
class LibraryItem internal constructor(
    @JvmField val type: Int,
    @JvmField val id: String,
    @JvmField var title: String,
    @JvmField var subtitle: String,
    @JvmField var provider: String,
    @JvmField var contentType: String,
    @JvmField var publishTime: Long,
    @JvmField var boughtTime: Long,
    @JvmField var readTime: Long,
    @JvmField var imageUrl: String,
    coverWidth: Int,
    coverHeight: Int,
    magazine: Magazine
)
{
    @JvmField var isDownloaded: Boolean = false
    @JvmField var isDownloading = false
    @JvmField var progress: Float = 0f
    @JvmField var coverWidth: Int = 0
    @JvmField var coverHeight: Int = 0
    @JvmField var info: LibraryItemInfo? = null
    /**
     * Null until bookmarks are attached; findPart, hasPart and removePart treat null the same as
     * an empty list.
     */
    @JvmField var parts: ArrayList<Bookmark>? = null
    @JvmField var magazine: Magazine

    @JvmField val publishYear : Int
    @JvmField val publishMonth : Int

    @JvmField var sortTitle: String
    @JvmField var sortSubtitle: String

    init
    {
        this.coverWidth = coverWidth
        this.coverHeight = coverHeight
        this.magazine = magazine

        // Uses the device's default time zone, so an item published near midnight at a month
        // boundary can fall into different months on different devices. publishMonth is zero-based
        // like Calendar.MONTH, so January is 0.
        val calendar = Calendar.getInstance()
        calendar.time = Date(publishTime)
        this.publishYear = calendar.get(Calendar.YEAR)
        this.publishMonth = calendar.get(Calendar.MONTH)
        // Accented and plain spellings of a title sort together. updateFrom must recompute both
        // keys after it changes title or subtitle.
        this.sortTitle = UiUtils.removeDiacritics(title)
        this.sortSubtitle = UiUtils.removeDiacritics(subtitle)
    }


    /**
     * A null argument gives false.
     */
    fun isSameItem(item: LibraryItem?) : Boolean {
        return item != null && id == item.id
    }


    /**
     * Linear scan that returns the first bookmark whose page matches. Returns null when parts is
     * null or empty, or when no bookmark is on that page.
     */
    fun findPart(page: Int) : Bookmark? {
        var item: Bookmark? = null
        var found = false
        var i = 0
        val c = parts?.size ?: 0
        while (i < c && !found) {
            val part = parts!![i]
            if (part.page == page) {
                item = part
                found = true
            }
            ++i
        }
        return item
    }


    fun hasPart(page: Int) : Boolean {
        return findPart(page) != null
    }


    /**
     * Acts only on the first bookmark on that page: removes it from parts, deletes its file (named
     * by the page number inside the bookmark directory for that bookmark's id), then drops it from
     * the library cache. Returns false and touches nothing when parts is null or no bookmark
     * matches.
     */
    fun removePart(page: Int) : Boolean {
        var result = false
        if (parts != null) {
            var item: Bookmark? = null
            var found = false
            var i = 0
            val c = parts!!.size
            while (i < c && !found) {
                val part = parts!![i]
                if (part.page == page) {
                    item = part
                    found = true
                }
                ++i
            }
            if (found) {
                parts!!.remove(item)
                val dir = App.dataManager().getBookmarkDirectory(item!!.id)
                val file = File(dir.absolutePath + File.separator + item.page)
                file.delete()
                App.dataManager().libraryCache.removeBookmark(item)
                result = true
            }
        }
        return result
    }


    /**
     * Copies the fields that come from the server. The following are kept: id, type, contentType,
     * readTime, publishYear/publishMonth, and the local state (isDownloaded, isDownloading, progress,
     * info, parts).
     */
    fun updateFrom(item: LibraryItem) {
        title = item.title
        subtitle = item.subtitle
        provider = item.provider
        publishTime = item.publishTime
        boughtTime = item.boughtTime
        imageUrl = item.imageUrl
        coverWidth = item.coverWidth
        coverHeight = item.coverHeight
        magazine = item.magazine
        // Needed because title and subtitle were just replaced; without it the item would keep
        // sorting under its old name.
        sortTitle = UiUtils.removeDiacritics(title)
        sortSubtitle = UiUtils.removeDiacritics(subtitle)
    }


    companion object
    {
        // fromJson accepts a record only when the first entry of its content_type array equals one
        // of these strings exactly.
        @JvmField
        val SUPPORTED_CONTENT_TYPES = arrayOf(
            "emag_publication",
            "digital_magazine_special",
            "digital_book_magazine_special"
        )


        // Returns null for a missing or unsupported content type. It also returns null when id,
        // provider, title_id or title_name is absent or of the wrong type, because getString and
        // getInt throw and the catch swallows the exception.
        fun fromJson(json: JSONObject) : LibraryItem? {
            try {
                val array = json.optJSONArray("content_type")
                if (array != null) {
                    if (array.length() > 0) {
                        val contentType: String = array.getString(0)
                        if (contentType in SUPPORTED_CONTENT_TYPES) {
                            val id: String = json.getString("id")
                            val title: String = json.optString("title_name")
                            var subtitle: String = json.optString("short_title")
                            // When short_title comes back as the text "null", the title field is
                            // used instead.
                            if (subtitle == "null") {
                                subtitle = json.optString("title")
                            }
                            val provider: String = json.getString("provider")
                            // Server times are Unix seconds, so multiplying by 1000 gives
                            // milliseconds: 1500000000 becomes 1500000000000. A missing field
                            // becomes 0.
                            val publishTime: Long = json.optLong("publish_date_unx") * 1000
                            val boughtTime: Long = json.optLong("bought_time_unx") * 1000
                            val readTime: Long = json.optLong("reader_last_update_unx") * 1000
                            val images: JSONArray? = json.optJSONArray("image")
                            val imagesCount: Int = images?.length() ?: 0
                            // Only the first image URL is kept; an empty string means the record
                            // had none.
                            var imageUrl: String = if (imagesCount > 0) images!!.getString(0) else ""
                            val coverArray: JSONArray? = json.optJSONArray("cover_dimensions")
                            var coverWidth: Int
                            var coverHeight: Int
                            // Needs at least two entries; otherwise the cover size stays 0 by 0.
                            if (coverArray != null && coverArray.length() > 1) {
                                coverWidth = coverArray.getInt(0)
                                coverHeight = coverArray.getInt(1)
                            } else {
                                coverWidth  = 0
                                coverHeight = 0
                            }
                            val titleId: Int = json.getInt("title_id")
                            val titleName: String = json.getString("title_name")
                            var magazine : Magazine? = null
                            // Reuses the already loaded magazine with the same title_id so that
                            // items share one instance. A new one is built from the record only
                            // when none matches.
                            for (m in App.library().magazines) {
                                if (m.id == titleId) {
                                    magazine = m
                                    break
                                }
                            }
                            if (magazine == null) {
                                magazine = Magazine(titleId, titleName, 0, "")
                            }
                            // Items built here always get type 1.
                            return LibraryItem(
                                1, id, title, subtitle, provider, contentType,
                                publishTime, boughtTime, readTime, imageUrl,
                                coverWidth, coverHeight, magazine
                            )
                        }
                    }
                }
            }
            catch (exception: Exception) {
                // do nothing
            }
            return null
        }
    }
}
