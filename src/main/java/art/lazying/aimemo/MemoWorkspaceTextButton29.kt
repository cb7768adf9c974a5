package art.lazying.aimemo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows the same label as MemoWorkspaceTextButton22; both need a RowScope receiver.
 */
@Composable fun RowScope.MemoWorkspaceTextButton29() { Text(uiText("Retry upload")) }
