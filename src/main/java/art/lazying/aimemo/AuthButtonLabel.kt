/*
 * Picks the submit button caption from the shared auth mode: login wording for LOGIN,
 * account-creation wording for any other mode.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Caption of the submit button for the current auth mode. */
internal class AuthButtonLabel(private val mode: MutableState<AuthMode>) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        // Reading mode.value during composition makes the caption update whenever the mode
        // changes.
        Text(
            text = if (mode.value == AuthMode.LOGIN) {
                uiText("Continue")
            } else {
                uiText("Create account")
            }
        )
    }
}
