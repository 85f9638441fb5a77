/*
 * Rounds a dp size to the nearest whole dp, e.g. 411.4 to 411 and 411.5 to 412.
 */
package app.display

import kotlin.math.roundToInt

object DimensionUtils {
    /** The screen side in whole dp, as the bookmark strip rounds it. */
    fun baseWidth(dp: Float): Float = dp.roundToInt().toFloat()
}
