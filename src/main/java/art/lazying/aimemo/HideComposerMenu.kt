/*
 * Closes the composer menu by writing false to the shared flag.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class HideComposerMenu(
    private val showComposerMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showComposerMenu.value = false
    }
}
