package dev.lanmerel.runtime.compose

/**
 * Shape of a component: none, circle, rounded corners (uniform, percent or
 * per corner) or cut.
 */
sealed class KBCShape {
    data object None : KBCShape()
    data object Circle : KBCShape()
    data class RoundedCorner(val radiusDp: Int) : KBCShape()
    data class RoundedCornerPercent(val percent: Int) : KBCShape()
    /**
     * Any corner not passed defaults to 0 dp, so callers can set just one corner.
     */
    data class RoundedCornerEach(
        val topStartDp: Int = 0, val topEndDp: Int = 0,
        val bottomEndDp: Int = 0, val bottomStartDp: Int = 0,
    ) : KBCShape()
    data object Cut : KBCShape()
}
