/*
 * Clears the revealed status that the drag handlers use, then sets the more state to true.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class MemoReadingCardResetAndShowMenu(
    private val revealed: MutableState<String?>,
    private val more: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        revealed.value = null
        more.value = true
    }
}
