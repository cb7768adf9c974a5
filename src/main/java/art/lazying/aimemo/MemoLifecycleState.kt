/*
 * True only when the position dropped and the maximum is unchanged.
 */
package art.lazying.aimemo

internal fun conversationReaderMovedUp(
    previous: Int,
    previousMax: Int,
    current: Int,
    currentMax: Int,
): Boolean =
    previousMax == currentMax &&
        current < previous
