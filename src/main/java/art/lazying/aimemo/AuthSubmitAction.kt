/*
 * Submit callback that reads the mode and form fields when clicked, not when built, so it sends
 * the values held at that moment.
 */
package art.lazying.aimemo

import androidx.compose.runtime.MutableState

internal class AuthSubmitAction(
    private val onLogin: (email: String, password: String) -> Unit,
    private val onRegister: (email: String, password: String, displayName: String) -> Unit,
    private val mode: MutableState<AuthMode>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val displayName: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        if (mode.value == AuthMode.LOGIN) {
            onLogin.invoke(email.value, password.value)
        } else {
            // Every mode other than LOGIN registers, and only this path sends the display name.
            onRegister.invoke(email.value, password.value, displayName.value)
        }
    }
}
