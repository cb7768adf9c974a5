/*
 * Picks the large-text layout only for font scales strictly above 1.3, so a scale of exactly 1.3
 * keeps the normal layout.
 */
package art.lazying.aimemo

fun needsLargeTextLayout(fontScale: Float) = fontScale > 1.3f
