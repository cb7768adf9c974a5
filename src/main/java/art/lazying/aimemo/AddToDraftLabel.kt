/*
 * Composable label showing "Add to draft" via uiText; callable only where a RowScope receiver
 * exists.
 */
package art.lazying.aimemo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable fun RowScope.AddToDraftLabel() { Text(uiText("Add to draft")) }
