/*
 * Holds a magazine record that can be passed between Android components as a Parcelable and sorted
 * by name. writeToParcel writes the four constructor fields, and CREATOR reads them back in the
 * same order. slug is not written; it is rebuilt from name on each construction.
 */
package app.library

import android.os.Parcel
import android.os.Parcelable
import app.analytics.UiUtils

data class Magazine(
    @JvmField val id: Int,
    @JvmField val name: String,
    @JvmField val color: Int,
    @JvmField val imageUrl: String
) : Comparable<Magazine>, Parcelable {
    /**
     * Declared in the body, so it takes no part in equals, hashCode or copy.
     */
    @JvmField
    val slug: String = UiUtils.removeDiacritics(name)

    /**
     * Matches on id alone and returns false for null.
     */
    fun sameIdAs(other: Magazine?) =
        other != null && id == other.id

    /**
     * Orders by name only, using String's case-sensitive ordering.
     */
    override fun compareTo(other: Magazine) =
        name.compareTo(other.name)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeInt(color)
        dest.writeString(imageUrl)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Magazine> {
            // Read order must match writeToParcel, and the !! throws if a string comes back null.
            override fun createFromParcel(source: Parcel) = Magazine(
                source.readInt(),
                source.readString()!!,
                source.readInt(),
                source.readString()!!
            )

            override fun newArray(size: Int) = arrayOfNulls<Magazine>(size)
        }
    }
}
