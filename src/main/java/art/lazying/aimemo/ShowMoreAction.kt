/*
 * Click handler that sets the shared more flag to true; ShowLessAction resets it.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

private class ShowMoreAction(
    private val more: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        more.value = true
    }
}
