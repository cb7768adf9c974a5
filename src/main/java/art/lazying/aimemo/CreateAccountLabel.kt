/*
 * Shows "Create account", passed through uiText, as a Text that can only be placed inside a
 * ColumnScope.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.CreateAccountLabel() {
    // The 12.dp padding is added equally on all four sides of the text.
    Text(uiText("Create account"), modifier = Modifier.padding(12.dp))
}
