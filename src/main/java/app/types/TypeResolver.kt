/*
 * Converts item type codes to zero-based positions by subtracting one, and codes() lists the
 * twelve codes 1 through 12.
 */
package app.types

/** The type codes of app.library.Item: code = ordinal + 1. */
object TypeResolver {
    @JvmStatic
    fun codes() = IntArray(12) { it + 1 }

    fun nameOf(code: Int) = code.toString()

    @JvmStatic
    fun ordinal(code: Int) = code - 1

    /**
     * Example: code 3 gives view type 2.
     */
    fun viewType(code: Int) = ordinal(code)

    fun typeCode(code: Int) = ordinal(code)
}
