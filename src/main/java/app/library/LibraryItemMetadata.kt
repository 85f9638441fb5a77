/*
 * Holds the read token and naming patterns for an item's pages, and turns them into per-page image
 * and thumbnail URLs.
 */
package app.library

import org.json.JSONArray

data class LibraryItemMetadata(
    val token    : String,
    val pagesCount: Int,

    val imageUrlPattern: String,
    val imagePattern   : String,

    val thumbUrlPattern: String,
    val thumbPattern   : String,

    val updateTime: Long,
    val coordArray: JSONArray
)
{
    fun imageUrl(page: Int) : String {
        // A pattern of "%03d.jpg" and page 7 give "007.jpg" before the base and token are added.
        val name = String.format(imagePattern, page)
        return imageUrlPattern + name + "?readtoken=" + token
    }

    fun thumbUrl(page: Int) : String {
        val name = String.format(thumbPattern, page)
        return thumbUrlPattern + name + "?readtoken=" + token
    }
}
