/*
 * A callback that only sets the shared more state to false.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class MemoReadingCardCloseMenu(private val more: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        more.value = false
    }
}
