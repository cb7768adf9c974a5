/*
 * Click action that switches the shared auth mode state to REGISTER.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class SelectRegisterModeAction(
    private val mode: MutableState<AuthMode>
) : Function0<Unit> {
    override fun invoke() {
        mode.value = AuthMode.REGISTER
    }
}
