/*
 * Defines a closed set of modifier operations as immutable data classes and singleton objects,
 * each holding only the values its operation needs. Because the hierarchy is sealed, a when over
 * KBCModifierOp can cover every case without an else branch. Data classes compare by their fields.
 */
package dev.lanmerel.runtime.compose

/**
 * A single modifier operation.
 */
sealed class KBCModifierOp {
    /**
     * Each side defaults to 0, so a side left unset adds no padding.
     */
    data class Padding(
        val start: Int = 0, val top: Int = 0, val end: Int = 0, val bottom: Int = 0
    ) : KBCModifierOp()

    /** Pad all sides by a single uniform value. */
    data class PaddingAll(val all: Int) : KBCModifierOp()

    /** Pad the horizontal axis only (start + end equal). */
    data class PaddingHorizontal(val horizontal: Int) : KBCModifierOp()

    /** Pad the vertical axis only (top + bottom equal). */
    data class PaddingVertical(val vertical: Int) : KBCModifierOp()
    /**
     * The fraction defaults to 1f and is not range-checked here, so any Float passes through
     * unchanged.
     */
    data class FillMaxWidth(val fraction: Float = 1f) : KBCModifierOp()
    data class FillMaxHeight(val fraction: Float = 1f) : KBCModifierOp()
    data class FillMaxSize(val fraction: Float = 1f) : KBCModifierOp()
    /**
     * Either dimension may be null, leaving that axis unset.
     */
    data class Size(val width: Int? = null, val height: Int? = null) : KBCModifierOp()
    /**
     * The min defaults to 0 and the max to Int.MAX_VALUE, so omitting max imposes no practical
     * upper limit.
     */
    data class WidthIn(val min: Int = 0, val max: Int = Int.MAX_VALUE) : KBCModifierOp()
    data class HeightIn(val min: Int = 0, val max: Int = Int.MAX_VALUE) : KBCModifierOp()
    data class Background(val colorHex: String, val shape: KBCShape = KBCShape.None) : KBCModifierOp()
    data class Clip(val shape: KBCShape) : KBCModifierOp()
    /**
     * Holds an integer index rather than a lambda, so equal indices make equal ops.
     */
    data class Clickable(val onClickFnIdx: Int) : KBCModifierOp()
    data class Alpha(val alpha: Float) : KBCModifierOp()
    data class Border(val widthDp: Int, val colorHex: String, val shape: KBCShape = KBCShape.None) : KBCModifierOp()
    data class Offset(val xDp: Int = 0, val yDp: Int = 0) : KBCModifierOp()
    data class Weight(val weight: Float) : KBCModifierOp()
    data class ZIndex(val zIndex: Float) : KBCModifierOp()
    data class TestTag(val tag: String) : KBCModifierOp()
    data object WrapContentWidth : KBCModifierOp()
    data object WrapContentHeight : KBCModifierOp()
    data object WrapContentSize : KBCModifierOp()
    data class Shadow(val elevationDp: Int, val shape: KBCShape = KBCShape.None) : KBCModifierOp()
    data object ClipToBounds : KBCModifierOp()
    data object VerticalScroll : KBCModifierOp()
    data object HorizontalScroll : KBCModifierOp()
    /**
     * The two radii are stored separately, so blur can differ per axis.
     */
    data class Blur(val radiusXDp: Int, val radiusYDp: Int) : KBCModifierOp()

    /**
     * Pad using padding values held at [register].
     */
    data class PaddingValuesRef(val register: Int) : KBCModifierOp()
}
