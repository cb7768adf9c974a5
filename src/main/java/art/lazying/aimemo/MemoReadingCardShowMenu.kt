/*
 * Sets the shared more state to true and changes nothing else.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class MemoReadingCardShowMenu(
    private val more: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
                more.value = true
    }
}
