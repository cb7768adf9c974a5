/*
 * Shows "Continue with Apple", passed through uiText, as a Text that can only be placed inside a
 * RowScope.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ContinueWithAppleLabel() {
    Text(uiText("Continue with Apple"))
}
