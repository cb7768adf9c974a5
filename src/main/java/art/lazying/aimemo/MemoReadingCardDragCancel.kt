/*
 * When a drag is cancelled, it clears both the revealed status and the dragging flag, so no side
 * stays revealed.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class MemoReadingCardDragCancel(
    private val revealed: MutableState<String?>,
    private val dragging: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        revealed.value = null
        dragging.value = false
    }
}
