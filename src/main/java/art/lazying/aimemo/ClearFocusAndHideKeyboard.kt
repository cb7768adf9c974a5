/*
 * Dismisses on-screen input and then opens the composer menu: it clears focus, hides the software
 * keyboard only when a controller exists, and finally sets the shared menu flag to true.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class ClearFocusAndHideKeyboard(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val showComposerMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        keyboardController?.hide()
        showComposerMenu.value = true
    }
}
