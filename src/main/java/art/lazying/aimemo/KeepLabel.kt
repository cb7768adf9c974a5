package art.lazying.aimemo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Single Text label; the RowScope receiver restricts use to row content lambdas.
 */
@Composable fun RowScope.KeepLabel() { Text(uiText("Keep")) }
