/*
 * On drag end, memoSwipeStatus maps the final offset, the threshold and the status to the revealed
 * value, and then dragging is cleared. It shares these states with the drag start and drag change
 * handlers.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class MemoReadingCardDragEnd(
    private val threshold: Float,
    private val status: String,
    private val dragOffset: MutableState<Float>,
    private val revealed: MutableState<String?>,
    private val dragging: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        revealed.value = memoSwipeStatus(dragOffset.value, threshold, status)
        dragging.value = false
    }
}
