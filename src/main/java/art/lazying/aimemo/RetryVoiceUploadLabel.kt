package art.lazying.aimemo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows the same label as RetryUploadLabel; both need a RowScope receiver.
 */
@Composable fun RowScope.RetryVoiceUploadLabel() { Text(uiText("Retry upload")) }
