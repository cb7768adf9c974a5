/*
 * Sets the more state to false first, then runs the supplied ask-AI callback.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class MemoReadingCardAskAI(
    private val onAskAI: () -> Unit,
    private val more: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
            more.value = false
            onAskAI()
    }
}
