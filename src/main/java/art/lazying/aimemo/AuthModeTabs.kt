/*
 * Draws the login and register tabs from one shared mode state; each tab shows as selected when
 * the mode matches it, and clicking it writes that mode back.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Login and register tabs of the auth screen. */
internal class AuthModeTabs(
    private val mode: MutableState<AuthMode>,
    private val loginLabel: @Composable ColumnScope.() -> Unit,
    private val registerLabel: @Composable ColumnScope.() -> Unit
) {
    @Composable
    operator fun invoke() {
        Tab(
            selected = mode.value == AuthMode.LOGIN,
            onClick = remember { SelectLoginModeAction(mode) },
            content = loginLabel
        )
        Tab(
            selected = mode.value == AuthMode.REGISTER,
            onClick = remember { SelectRegisterModeAction(mode) },
            content = registerLabel
        )
    }
}
