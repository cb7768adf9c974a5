/*
 * The per-move drag handler consumes the pointer change and adds the drag amount to the running
 * offset.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class MemoReadingCardDragChange(
    private val revealWidth: Float,
    private val dragOffset: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, amount: Float) {
            change.consume()
            val next = dragOffset.value + amount
            // The offset is clamped to plus or minus revealWidth. For example, with a width of 80,
            // an offset of 70 and an amount of 25, the sum is 95 and 80 is stored.
            dragOffset.value = next.coerceIn(-revealWidth, revealWidth)
    }
}
