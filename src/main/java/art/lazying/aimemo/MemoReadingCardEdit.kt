/*
 * Sets the more state to false first, then runs the supplied edit callback.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class MemoReadingCardEdit(
    private val onEdit: () -> Unit,
    private val more: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
            more.value = false
            onEdit()
    }
}
