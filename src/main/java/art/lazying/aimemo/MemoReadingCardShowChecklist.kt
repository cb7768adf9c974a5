/*
 * Sets the more state to false, then sets showChecklist to true.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class MemoReadingCardShowChecklist(
    private val more: MutableState<Boolean>,
    private val showChecklist: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
            more.value = false
            showChecklist.value = true
    }
}
