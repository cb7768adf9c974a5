/*
 * On drag start, this marks dragging as true and seeds the offset from the side that is revealed,
 * so that drag changes add onto that point. Any revealed value other than done or archived,
 * including null, starts the offset at 0.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class MemoReadingCardDragStart(
    private val revealWidth: Float,
    private val dragging: MutableState<Boolean>,
    private val revealed: MutableState<String?>,
    private val dragOffset: MutableState<Float>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        dragging.value = true
        // Resume the drag from the side that is currently revealed.
        dragOffset.value =
            when (revealed.value) {
                "done" -> revealWidth
                "archived" -> -revealWidth
                else -> 0f
            }
    }
}
