/*
 * Holds a saved page of a library item; isSameAs matches on id and page only, ignoring the other
 * fields.
 */
package app.library

class Bookmark(val id: String, val type: Int, val provider: String, val title: String, val subtitle: String, val page: Int, val width: Int, val height: Int, val timestamp: Long) {
    fun isSameAs(other: Bookmark) = id == other.id && page == other.page
}
