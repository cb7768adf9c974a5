/*
 * Sets more to false, then runs the optional move-down callback; a null callback just closes it.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class MoveDownAction(
    private val onMoveDown: (() -> Unit)?,
    private val more: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        more.value = false
        onMoveDown?.invoke()
    }
}
