/*
 * Click handler that sets the shared more flag to false; ShowMoreAction sets it back.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

private class ShowLessAction(
    private val more: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        more.value = false
    }
}
