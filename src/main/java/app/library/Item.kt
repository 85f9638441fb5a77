/*
 * Represents one typed list entry with an integer value and an optional payload, compared and
 * hashed by all three.
 */
package app.library

import app.types.TypeResolver

class Item {
    val type: Int
    var value: Int
    var payload: Any? = null

    constructor(type: Int, value: Int = 0, payload: Any? = null) {
        this.type = type
        this.value = value
        this.payload = payload
    }

    /**
     * Sets value to 0 and payload to obj, which matches the primary constructor called with value
     * 0.
     */
    constructor(type: Int, obj: Any) : this(type, 0, null) {
        this.payload = obj
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Item) return false
        if (type != other.type) return false
        if (value != other.value) return false
        if (payload != other.payload) return false
        return true
    }

    override fun hashCode(): Int {
        // Starts from the type's code rather than the raw type, then folds in value and payload
        // with the usual 31 multiplier; a null payload adds 0.
        var result = TypeResolver.typeCode(type)
        result = 31 * result + value
        result = 31 * result + (payload?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Item(type=${TypeResolver.nameOf(type)}, value=$value, obj=$payload)"
    }

    // Type codes (5 letter header, 9 magazine and 11 selection text are used as literals).
    companion object {
        const val HeaderRecentlyViewed = 1
        const val HeaderRecentIssues = 2
        const val HeaderBookmarks = 3
        const val HeaderMagazines = 4
        const val ListData = 6
        const val Bookmarks = 7
        const val MagazineData = 8
        const val Loading = 10
        const val Updated = 12
    }
}
